/*
 * Runs a two-argument suspending function on one element and delivers the outcome into a segmented
 * channel, written as a hand-built state machine. invokeSuspend either runs block (label 0) or
 * takes the result of a suspended block (label 1). In both cases any exception other than a
 * cancellation becomes a null payload. It then sets label 2 and sends the payload: it reserves a
 * cell index from the channel's sender counter, finds the segment holding that cell, and tries to
 * fill it without a waiter before it claims a continuation and suspends. After a suspended send
 * resumes, the task only checks for failure and finishes with Unit.
 */
package app.cdn

import channels.CellSegment
import channels.ChannelConstants
import channels.SegmentChannel
import coroutines.CoroutineSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import lambdas.SuspendLambda
import runtime.ContinuationHelpers
import runtime.ResultHelpers

import java.util.concurrent.CancellationException

/**
 * Runs [block] for [element] and sends its result to [channel]; a failed run sends null instead.
 */
class ChannelSendTask(
    @JvmField val block: Function2<Any?, Any?, Any?>,
    @JvmField val element: Any?,
    @JvmField val channel: SegmentChannel,
    completion: Continuation<Any?>?,
) : SuspendLambda(completion), Function2<Any?, Any?, Any?> {
    /**
     * Step 0 runs block, step 1 resumes after block suspended, step 2 resumes after the send
     * suspended.
     */
    @JvmField var label = 0

    /**
     * Ignores value: create builds a fresh task with the same block, element and channel, so each
     * call runs its own state machine from label 0, started with Unit as the result.
     */
    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(value, completion as Continuation<Any?>) as ChannelSendTask).invokeSuspend(Unit)

    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        ChannelSendTask(block, element, channel, completion)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        // Any failure of the block except cancellation is sent as null
        val payload: Any? = when (label) {
            0 -> {
                // This check sits outside the try, so a failed start escapes instead of being
                // turned into a null payload.
                ResultHelpers.throwOnFailure(result)
                try {
                    // Set before the call so that, if block suspends, its result comes back
                    // through branch 1.
                    label = 1
                    val produced = block.invoke(element, this)
                    // The suspension marker is passed upward, and block's later result re-enters
                    // invokeSuspend with label already 1.
                    if (produced === suspended) return suspended
                    produced
                } catch (e: CancellationException) {
                    // Caught before the general Exception handler, so cancellation keeps
                    // propagating rather than being sent as null.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            // A failure of the suspended block becomes null here, the same as in branch 0.
            1 -> try {
                ResultHelpers.throwOnFailure(result)
                result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            2 -> {
                // Reached only after the send suspended and resumed; the payload was handed over
                // already, so only a failure check remains.
                ResultHelpers.throwOnFailure(result)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Set before sending, so a suspended send resumes into branch 2 and block is not run
        // again.
        label = 2

        // The channel's current send segment serves as the starting hint and is kept across
        // retries.
        var segment = SegmentChannel.sendSegmentUpdater.get(channel) as CellSegment
        while (true) {
            // getAndIncrement reserves a distinct cell for this attempt; every retry reserves a
            // new one instead of reusing it.
            val sendersAndCloseStatus = SegmentChannel.sendersUpdater.getAndIncrement(channel)
            // the low 60 bits hold the sender counter
            val s = sendersAndCloseStatus and SegmentChannel.COUNTER_MASK
            val closed = channel.isClosed(sendersAndCloseStatus, false)
            // Maps the counter to a segment and a cell in it: with a segment size of 32, s = 70
            // gives segment 2, cell 6.
            val segmentId = s / ChannelConstants.segmentSize
            val i = (s % ChannelConstants.segmentSize).toInt()

            val currentSegment = if (segment.id == segmentId) {
                segment
            } else {
                // If no segment is found, a closed channel sends the payload to onClosedSend;
                // otherwise a new cell is reserved.
                SegmentChannel.findSegment(channel, segmentId, segment) ?: if (closed) {
                    // Passes the suspension marker through if onClosedSend suspended, and
                    // otherwise finishes with Unit.
                    return if (channel.onClosedSend(payload, this) === suspended) suspended else Unit
                } else {
                    continue
                }
            }
            // This first attempt passes no waiter. Codes 0 and 1 finish, and 0 also calls
            // cleanPrev. Code 2 finishes, or takes the closed path if the counter showed a closed
            // channel. Code 3 asks to suspend, 4 handles a closed send, and 5 or any other code
            // retries from this segment.
            when (SegmentChannel.updateCellSend(channel, currentSegment, i, payload, s, null, closed)) {
                0 -> {
                    currentSegment.cleanPrev()
                    return Unit
                }
                1 -> return Unit
                2 -> {
                    if (closed) {
                        currentSegment.onSlotCleaned()
                        return if (channel.onClosedSend(payload, this) === suspended) suspended else Unit
                    }
                    return Unit
                }
                3 -> {
                    // Suspend on a cancellable continuation that is resumed once the element is taken
                    val cont = CoroutineSupport.claimContinuation(ContinuationHelpers.intercepted(this))
                    try {
                        when (SegmentChannel.updateCellSend(channel, currentSegment, i, payload, s, cont, false)) {
                            0 -> {
                                currentSegment.cleanPrev()
                                // The cell was filled at once, so cont is resumed right away
                                // instead of waiting.
                                cont.resumeWith(Unit)
                            }
                            1 -> cont.resumeWith(Unit)
                            // Registers cont for the reserved cell through
                            // prepareSenderForSuspension.
                            2 -> SegmentChannel.prepareSenderForSuspension(channel, cont, currentSegment, i)
                            4 -> {
                                // cleanPrev runs only when this cell index is below the receivers
                                // counter.
                                if (s < SegmentChannel.receiversUpdater.get(channel)) {
                                    currentSegment.cleanPrev()
                                }
                                SegmentChannel.onClosedSendSuspended(channel, payload, cont)
                            }
                            5 -> {
                                currentSegment.cleanPrev()
                                var retrySegment = SegmentChannel.sendSegmentUpdater.get(channel) as CellSegment
                                // Repeats the whole reservation with cont as the waiter until one
                                // branch breaks out.
                                retry@ while (true) {
                                    val retryStatus = SegmentChannel.sendersUpdater.getAndIncrement(channel)
                                    val retryS = retryStatus and SegmentChannel.COUNTER_MASK
                                    val retryClosed = channel.isClosed(retryStatus, false)
                                    val retryId = retryS / ChannelConstants.segmentSize
                                    val retryI = (retryS % ChannelConstants.segmentSize).toInt()
                                    if (retrySegment.id != retryId) {
                                        retrySegment = SegmentChannel.findSegment(channel, retryId, retrySegment)
                                            ?: if (retryClosed) {
                                                SegmentChannel.onClosedSendSuspended(channel, payload, cont)
                                                break@retry
                                            } else {
                                                continue@retry
                                            }
                                    }
                                    when (SegmentChannel.updateCellSend(channel, retrySegment, retryI, payload, retryS, cont, retryClosed)) {
                                        0 -> {
                                            retrySegment.cleanPrev()
                                            cont.resumeWith(Unit)
                                            break@retry
                                        }
                                        1 -> {
                                            cont.resumeWith(Unit)
                                            break@retry
                                        }
                                        2 -> {
                                            if (retryClosed) {
                                                retrySegment.onSlotCleaned()
                                                SegmentChannel.onClosedSendSuspended(channel, payload, cont)
                                            } else {
                                                SegmentChannel.prepareSenderForSuspension(channel, cont, retrySegment, retryI)
                                            }
                                            break@retry
                                        }
                                        // Code 3 is treated as impossible here because a waiter is
                                        // already supplied.
                                        3 -> throw IllegalStateException("unexpected")
                                        4 -> {
                                            if (retryS < SegmentChannel.receiversUpdater.get(channel)) {
                                                retrySegment.cleanPrev()
                                            }
                                            SegmentChannel.onClosedSendSuspended(channel, payload, cont)
                                            break@retry
                                        }
                                        // Code 5 reserves another cell on the next pass and keeps
                                        // retrySegment as the hint.
                                        5 -> retrySegment.cleanPrev()
                                    }
                                }
                            }
                            else -> throw IllegalStateException("unexpected")
                        }
                    } catch (e: Throwable) {
                        // Any exception releases the claim on cont before it propagates.
                        cont.releaseClaim()
                        throw e
                    }
                    // If cont has not been resumed yet, the task suspends, and label 2 sends its
                    // resumption to the failure check.
                    return if (cont.getResult() === suspended) suspended else Unit
                }
                4 -> {
                    if (s < SegmentChannel.receiversUpdater.get(channel)) {
                        currentSegment.cleanPrev()
                    }
                    return if (channel.onClosedSend(payload, this) === suspended) suspended else Unit
                }
                // Retries with a fresh cell and starts the segment search from this segment.
                5 -> {
                    currentSegment.cleanPrev()
                    segment = currentSegment
                }
                else -> segment = currentSegment
            }
        }
    }
}
