/*
 * Fans the elements out to one ChannelSendTask each, launched in the receiving CoroutineScope and
 * all writing to one shared SegmentChannel, then reads results in arrival order until a non-null
 * one appears. invokeSuspend is a state machine: label 0 builds the channel and launches the jobs,
 * and label 1 resumes after a suspended receive with the received value. Before each receive the
 * loop state is stored in fields, so a suspension continues where it stopped. Every job is
 * cancelled once the search ends, whether or not a value was found, and a channel closed
 * mid-search throws its close cause.
 */
package app.cdn

import channels.CellSegment
import channels.ChannelConstants
import channels.SegmentChannel
import collections.CollectionHelpers
import coroutines.CoroutineSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import lambdas.SuspendLambda
import runtime.ContinuationHelpers
import runtime.ResultHelpers
import shared.UndeliveredCallback

/**
 * Launches a [ChannelSendTask] for every element and returns the first non-null result,
 * cancelling all launched jobs; returns null when every job sent null.
 */
class SendAllCollector(
    @JvmField val elements: List<Any?>,
    @JvmField val block: Function2<Any?, Any?, Any?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(completion), Function2<Any?, Any?, Any?> {
    /**
     * jobs, index and size hold the job list, the receive position and the result count while
     * suspended; they are written before every receive and read back only by label 1.
     */
    @JvmField var jobs: List<Any?>? = null
    @JvmField var index = 0
    @JvmField var size = 0
    @JvmField var label = 0

    // Holds the scope before the first step and the result channel afterwards
    @JvmField var channel: Any? = null

    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(value, completion as Continuation<Any?>) as SendAllCollector).invokeSuspend(Unit)

    /**
     * Stores value, the CoroutineScope receiver, in channel for label 0 to read.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> =
        SendAllCollector(elements, block, completion).also { it.channel = value }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        var received: Any? = null
        val jobList: List<Any?>
        val count: Int
        var position: Int
        val queue: SegmentChannel
        when (label) {
            0 -> {
                ResultHelpers.throwOnFailure(result)
                val scope = channel as CoroutineScope
                // One channel shared by all tasks; each task sends on it at most once.
                val created = SegmentChannel(Int.MAX_VALUE, null)
                val launched = ArrayList<Any?>(CollectionHelpers.sizeOrDefault(elements))
                jobList = launched
                for (element in elements) {
                    // The jobs are kept so all of them can be cancelled once the search ends.
                    launched.add(scope.launch(block = ChannelSendTask(block, element, created, null) as suspend CoroutineScope.() -> Unit))
                }
                // count bounds how many results are read: one per launched task.
                count = elements.size
                queue = created
                position = 0
            }
            1 -> {
                count = size
                val resumedIndex = index
                jobList = jobs!!
                queue = channel as SegmentChannel
                ResultHelpers.throwOnFailure(result)
                received = result
                // The resumed value is the receive for position index, so the search continues at
                // the next position.
                position = resumedIndex + 1
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        // Positions count received results, not elements, since results arrive in completion
        // order: with three tasks sending null, null and then a value, the third receive ends the
        // search.
        if (received == null) {
            search@ while (position < count) {
                // Saved on every pass because any receive below may suspend and re-enter through
                // label 1.
                channel = queue
                jobs = jobList
                index = position
                size = count
                label = 1

                var segment = SegmentChannel.receiveSegmentUpdater.get(queue) as CellSegment
                // Tries receives until one yields a value; if the channel is seen closed, the
                // close cause is thrown below.
                while (!queue.isClosed(SegmentChannel.sendersUpdater.get(queue), true)) {
                    // Reserves a receive cell; if its segment cannot be found, the loop reserves
                    // the next cell.
                    val r = SegmentChannel.receiversUpdater.getAndIncrement(queue)
                    val segmentId = r / ChannelConstants.segmentSize
                    val i = (r % ChannelConstants.segmentSize).toInt()
                    val currentSegment = if (segment.id != segmentId) {
                        queue.findReceiveSegment(segmentId, segment) ?: continue
                    } else {
                        segment
                    }
                    // The first attempt passes no waiter, so suspendMarker is not an accepted
                    // answer here.
                    var value = queue.updateCellReceive(currentSegment, i, r, null)
                    if (value === ChannelConstants.suspendMarker) {
                        throw IllegalStateException("unexpected")
                    }
                    if (value === ChannelConstants.failedMarker) {
                        // For a failed cell, cleanPrev runs only when r is below the senders
                        // count; the next cell is then reserved starting from this segment.
                        if (r < queue.sendersCount()) {
                            currentSegment.cleanPrev()
                        }
                        segment = currentSegment
                        continue
                    }
                    if (value === ChannelConstants.suspendNoWaiterMarker) {
                        // Nothing sent yet: wait on a cancellable continuation for the next element
                        val cont = CoroutineSupport.claimContinuation(ContinuationHelpers.intercepted(this))
                        run resume@{
                            try {
                                // Second attempt on the same cell with cont as the waiter;
                                // suspendMarker means cont was installed, and cancellation
                                // handling is attached to that cell.
                                var cellValue = queue.updateCellReceive(currentSegment, i, r, cont)
                                if (cellValue === ChannelConstants.suspendMarker) {
                                    cont.invokeOnCancellation(currentSegment, i)
                                    return@resume
                                }
                                val onUndelivered = queue.onUndeliveredElement
                                val context = cont.context
                                if (cellValue === ChannelConstants.failedMarker) {
                                    if (r < queue.sendersCount()) {
                                        currentSegment.cleanPrev()
                                    }
                                    var retrySegment = SegmentChannel.receiveSegmentUpdater.get(queue) as CellSegment
                                    // Keeps reserving cells with cont as the waiter until one
                                    // holds a value or accepts the waiter.
                                    while (true) {
                                        // Closed while retrying: the waiter fails with the close
                                        // cause, or with a ClosedReceiveChannelException when there is
                                        // none.
                                        if (queue.isClosed(SegmentChannel.sendersUpdater.get(queue), true)) {
                                            val cause = SegmentChannel.closeCauseUpdater.get(queue) as Throwable?
                                            cont.resumeWith(
                                                ResultHelpers.createFailure(cause ?: ClosedReceiveChannelException("Channel was closed"))
                                            )
                                            return@resume
                                        }
                                        val retryR = SegmentChannel.receiversUpdater.getAndIncrement(queue)
                                        val retryId = retryR / ChannelConstants.segmentSize
                                        val retryI = (retryR % ChannelConstants.segmentSize).toInt()
                                        if (retrySegment.id != retryId) {
                                            retrySegment = queue.findReceiveSegment(retryId, retrySegment) ?: continue
                                        }
                                        cellValue = queue.updateCellReceive(retrySegment, retryI, retryR, cont)
                                        if (cellValue === ChannelConstants.suspendMarker) {
                                            cont.invokeOnCancellation(retrySegment, retryI)
                                            return@resume
                                        }
                                        if (cellValue !== ChannelConstants.failedMarker) {
                                            break
                                        }
                                        if (retryR < queue.sendersCount()) {
                                            retrySegment.cleanPrev()
                                        }
                                    }
                                    // Once a waiter has been supplied, the no-waiter marker is
                                    // treated as impossible.
                                    if (cellValue === ChannelConstants.suspendNoWaiterMarker) {
                                        throw IllegalStateException("unexpected")
                                    }
                                    retrySegment.cleanPrev()
                                } else {
                                    currentSegment.cleanPrev()
                                }
                                // If the channel has onUndeliveredElement, the value and context
                                // are wrapped in an UndeliveredCallback that goes with the resume.
                                val handler = if (onUndelivered != null) UndeliveredCallback(onUndelivered, cellValue, context) else null
                                cont.resumeImpl(cellValue, cont.resumeMode, handler)
                            } catch (e: Throwable) {
                                // Releases the claim on cont before rethrowing.
                                cont.releaseClaim()
                                throw e
                            }
                        }
                        // Yields either the suspension marker or the value cont was resumed with.
                        value = cont.getResult()
                    } else {
                        currentSegment.cleanPrev()
                    }
                    if (value === suspended) {
                        return suspended
                    }
                    // A null comes from a task whose block failed or returned null; it uses up one
                    // position and the search goes on.
                    if (value != null) {
                        received = value
                        break@search
                    }
                    position++
                    continue@search
                }
                // The inner loop ended because the channel was closed: its stored close cause is
                // thrown, or a ClosedReceiveChannelException if there is none.
                val cause = SegmentChannel.closeCauseUpdater.get(queue) as Throwable?
                throw cause ?: ClosedReceiveChannelException("Channel was closed")
            }
        }

        // Runs both when a value was found and when all count results were null, cancelling any
        // tasks still running.
        for (job in jobList) {
            (job as Job).cancel(null)
        }
        // null when every received result was null, or at once when elements was empty and count
        // was 0.
        return received
    }
}
