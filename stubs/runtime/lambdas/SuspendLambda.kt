// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask extend: a continuation that runs a
// state machine's steps.
package lambdas

import runtime.ResultHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

abstract class SuspendLambda(@JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion!!.context

    /** One step: the raw result of the last suspension in, the outcome or [COROUTINE_SUSPENDED] out. */
    abstract fun invokeSuspend(result: Any?): Any?

    /** A fresh instance that starts with [value] and hands its outcome to [completion]. */
    abstract fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>

    /** Runs the next step; once it does not suspend, its outcome (or failure) goes to [completion]. */
    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.fold({ it }, { ResultHelpers.createFailure(it) }))
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}
