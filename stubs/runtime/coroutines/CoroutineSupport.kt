// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: waiting on a channel's cell,
// cancelled with the waiter's job from kotlinx-coroutines.
package coroutines

import channels.CellSegment
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import runtime.ResultHelpers
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

object CoroutineSupport {
    /** A waiter for [intercepted], cancelled with the job of its context. */
    fun claimContinuation(intercepted: Continuation<Any?>): ClaimedContinuation = ClaimedContinuation(intercepted)
}

/**
 * One suspension point: resumed once, by a value or by the cancellation of its job. [getResult] tells the
 * suspending code whether the value is there already or it has to suspend; a later value resumes [delegate].
 */
@OptIn(InternalCoroutinesApi::class)
class ClaimedContinuation(private val delegate: Continuation<Any?>) {
    val context: CoroutineContext get() = delegate.context
    val resumeMode: Int = 1

    private val resumed = AtomicBoolean(false)
    private val decision = AtomicInteger(UNDECIDED)

    @Volatile
    private var outcome: Any? = null

    @Volatile
    private var cancelled = false

    @Volatile
    private var cell: Pair<CellSegment, Int>? = null

    private val jobHandle: DisposableHandle? =
        context[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
            cancel(cause ?: java.util.concurrent.CancellationException("Job was cancelled"))
        }

    /** Resumes with a raw result (a value, or a failure from ResultHelpers.createFailure). */
    fun resumeWith(result: Any?) {
        tryResume(result)
    }

    /** Resumes with [value]; when the waiter was cancelled first, [handler] learns that the value was not taken. */
    fun resumeImpl(value: Any?, mode: Int, handler: ((Throwable) -> Unit)?) {
        if (!tryResume(value)) handler?.invoke(outcomeException())
    }

    /** The raw result when resumed already, else the suspension marker (and a later result resumes [delegate]). */
    fun getResult(): Any? {
        if (decision.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        val result = outcome
        ResultHelpers.throwOnFailure(result)
        return result
    }

    /** The waiter stands in that cell: a cancellation marks the cell, so that no sender delivers there. */
    fun invokeOnCancellation(segment: CellSegment, index: Int) {
        cell = segment to index
        if (cancelled) segment.cancelCell(index, this)
    }

    /** No longer waiting: the job's cancellation is not followed any more. */
    fun releaseClaim() {
        jobHandle?.dispose()
    }

    /** False when the waiter was resumed already (by a value or by its cancellation). */
    fun tryResume(result: Any?): Boolean {
        if (!resumed.compareAndSet(false, true)) return false
        outcome = result
        releaseClaim()
        deliver()
        return true
    }

    private fun cancel(cause: Throwable) {
        if (!resumed.compareAndSet(false, true)) return
        cancelled = true
        outcome = ResultHelpers.createFailure(cause)
        cell?.let { (segment, index) -> segment.cancelCell(index, this) }
        deliver()
    }

    /** The outcome is set: [getResult] returns it, or, when the code suspended already, [delegate] is resumed. */
    private fun deliver() {
        // A raw failure stays a failure inside Result, which holds the raw form as it is.
        if (!decision.compareAndSet(UNDECIDED, RESUMED)) delegate.resumeWith(Result.success(outcome))
    }

    private fun outcomeException(): Throwable =
        runCatching { ResultHelpers.throwOnFailure(outcome) }.exceptionOrNull()
            ?: java.util.concurrent.CancellationException("Waiter was resumed already")

    private companion object {
        const val UNDECIDED = 0
        const val SUSPENDED = 1
        const val RESUMED = 2
    }
}
