// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: an unbounded channel whose
// cells lie in linked segments. Each send and each receive reserves the next index of its counter; index k is
// cell k % segmentSize of segment k / segmentSize, where the k-th sender and the k-th receiver meet.
package channels

import coroutines.ClaimedContinuation
import runtime.ResultHelpers
import kotlinx.coroutines.channels.ClosedSendChannelException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.atomic.AtomicReferenceArray
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation

object ChannelConstants {
    const val segmentSize = 32

    /** A receive found its cell unusable: it takes another index. */
    @JvmField val failedMarker = Any()

    /** A receive without a waiter found nothing yet. */
    @JvmField val suspendNoWaiterMarker = Any()

    /** A receive's waiter now stands in its cell. */
    @JvmField val suspendMarker = Any()
}

class CellSegment(@JvmField val id: Long, prev: CellSegment?) {
    @JvmField val cells = AtomicReferenceArray<Any?>(ChannelConstants.segmentSize)
    @JvmField val next = AtomicReference<CellSegment?>()

    /** Kept until the segment is in use, so that the segments before it can be let go. */
    @Volatile
    var prev: CellSegment? = prev
        private set

    private val cleanedSlots = AtomicInteger()

    /** Every cell was given up: indexes in this segment are taken again elsewhere. */
    val removed: Boolean get() = cleanedSlots.get() == ChannelConstants.segmentSize

    fun cleanPrev() {
        prev = null
    }

    fun onSlotCleaned() {
        cleanedSlots.incrementAndGet()
    }

    /** A cancelled waiter leaves its cell unusable, unless a sender took it first. */
    fun cancelCell(index: Int, waiter: ClaimedContinuation) {
        if (cells.compareAndSet(index, waiter, BROKEN)) onSlotCleaned()
    }

    internal companion object {
        @JvmField val BROKEN = Any()
        @JvmField val TAKEN = Any()
    }
}

/** An element standing in its cell (null elements included). */
private class Stored(@JvmField val element: Any?)

/** Only the unbounded form is made ([capacity] is Int.MAX_VALUE for every caller): a send always finds room. */
class SegmentChannel(capacity: Int, @JvmField val onUndeliveredElement: ((Any?) -> Unit)?) {
    /** Low 60 bits: send indexes handed out; the bits above: the close status. */
    @Volatile @JvmField var senders = 0L
    @Volatile @JvmField var receivers = 0L
    @Volatile @JvmField var sendSegment: Any? = null
    @Volatile @JvmField var receiveSegment: Any? = null
    @Volatile @JvmField var closeCause: Any? = null

    init {
        val first = CellSegment(0, null)
        sendSegment = first
        receiveSegment = first
    }

    fun sendersCount(): Long = senders and COUNTER_MASK

    /** Closed for sending once a close status is set; for receiving, once every sent element was received too. */
    fun isClosed(status: Long, forReceive: Boolean): Boolean {
        if (status ushr 60 == 0L) return false
        return !forReceive || receivers >= (status and COUNTER_MASK)
    }

    fun findReceiveSegment(id: Long, start: CellSegment): CellSegment? = find(receiveSegmentUpdater, id, start)

    /**
     * The element of the cell ([TAKEN] from now on), [ChannelConstants.failedMarker] for an unusable cell;
     * with nothing there yet, [ChannelConstants.suspendNoWaiterMarker] without a waiter, or
     * [ChannelConstants.suspendMarker] once [waiter] stands in the cell for the sender to resume.
     */
    fun updateCellReceive(segment: CellSegment, index: Int, r: Long, waiter: ClaimedContinuation?): Any? {
        val cells = segment.cells
        while (true) {
            val state = cells.get(index)
            when {
                state == null -> {
                    if (waiter == null) return ChannelConstants.suspendNoWaiterMarker
                    if (cells.compareAndSet(index, null, waiter)) return ChannelConstants.suspendMarker
                }
                state is Stored -> if (cells.compareAndSet(index, state, CellSegment.TAKEN)) return state.element
                else -> return ChannelConstants.failedMarker
            }
        }
    }

    /** Throws why sending failed, after [onUndeliveredElement] had the element. */
    fun onClosedSend(element: Any?, cont: Continuation<Any?>): Any? {
        onUndeliveredElement?.invoke(element)
        throw sendException()
    }

    private fun sendException(): Throwable = closeCause as Throwable? ?: ClosedSendChannelException("Channel was closed")

    private fun find(pointer: AtomicReferenceFieldUpdater<SegmentChannel, Any?>, id: Long, start: CellSegment): CellSegment? {
        if (start.id > id) return null
        var segment = start
        while (segment.id < id) {
            segment = segment.next.get()
                ?: CellSegment(segment.id + 1, segment).let { if (segment.next.compareAndSet(null, it)) it else segment.next.get()!! }
        }
        while (true) {
            val current = pointer.get(this) as CellSegment
            if (current.id >= segment.id || pointer.compareAndSet(this, current, segment)) break
        }
        return if (segment.removed) null else segment
    }

    companion object {
        /** The low 60 bits of [senders]: the send indexes handed out. */
        const val COUNTER_MASK = 0xfffffffffffffffL

        @JvmField val sendersUpdater: AtomicLongFieldUpdater<SegmentChannel> =
            AtomicLongFieldUpdater.newUpdater(SegmentChannel::class.java, "senders")
        @JvmField val receiversUpdater: AtomicLongFieldUpdater<SegmentChannel> =
            AtomicLongFieldUpdater.newUpdater(SegmentChannel::class.java, "receivers")
        @JvmField val sendSegmentUpdater: AtomicReferenceFieldUpdater<SegmentChannel, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SegmentChannel::class.java, Any::class.java, "sendSegment")
        @JvmField val receiveSegmentUpdater: AtomicReferenceFieldUpdater<SegmentChannel, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SegmentChannel::class.java, Any::class.java, "receiveSegment")
        @JvmField val closeCauseUpdater: AtomicReferenceFieldUpdater<SegmentChannel, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SegmentChannel::class.java, Any::class.java, "closeCause")

        /** The segment of send index [id], made where it is missing; null when it was removed. */
        fun findSegment(channel: SegmentChannel, id: Long, start: CellSegment): CellSegment? =
            channel.find(sendSegmentUpdater, id, start)

        /**
         * 0: handed to the receiver waiting in the cell; 1: stored for its receiver; 4: closed; 5: the cell is
         * unusable (its receiver was cancelled), another index is to be tried. (2, the sender's waiter stored, and
         * 3, no room and no waiter, never come: there is always room.)
         */
        fun updateCellSend(
            channel: SegmentChannel, segment: CellSegment, index: Int, element: Any?, s: Long,
            waiter: ClaimedContinuation?, closed: Boolean,
        ): Int {
            if (closed) return 4
            val cells = segment.cells
            while (true) {
                val state = cells.get(index)
                when {
                    state == null -> if (cells.compareAndSet(index, null, Stored(element))) return 1
                    state is ClaimedContinuation ->
                        return if (cells.compareAndSet(index, state, CellSegment.TAKEN) && state.tryResume(element)) 0 else 5
                    else -> return 5
                }
            }
        }

        /** The sender's waiter stands in the cell: its cancellation gives the cell up. */
        fun prepareSenderForSuspension(channel: SegmentChannel, waiter: ClaimedContinuation, segment: CellSegment, index: Int) {
            waiter.invokeOnCancellation(segment, index)
        }

        /** A suspended send on a closed channel fails, after onUndeliveredElement had the element. */
        fun onClosedSendSuspended(channel: SegmentChannel, element: Any?, waiter: ClaimedContinuation) {
            channel.onUndeliveredElement?.invoke(element)
            waiter.resumeWith(ResultHelpers.createFailure(channel.sendException()))
        }
    }
}
