// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask extend: a continuation that runs a
// state machine's steps.
package lambdas

import continuations.ResumeHandle
import intrinsics.SuspendState
import runtime.ResultHelpers
import kotlin.coroutines.CoroutineContext

abstract class SuspendLambda(@JvmField val completion: ResumeHandle?) : ResumeHandle {
    override val context: CoroutineContext
        get() = completion!!.context

    /** One step: the raw result of the last suspension in, the outcome or [SuspendState.COROUTINE_SUSPENDED] out. */
    abstract fun invokeSuspend(result: Any?): Any?

    /** A fresh instance that starts with [value] and hands its outcome to [completion]. */
    abstract fun create(value: Any?, completion: ResumeHandle): ResumeHandle

    /** Runs the next step; once it does not suspend, its outcome (or failure) goes to [completion]. */
    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.fold({ it }, { ResultHelpers.createFailure(it) }))
            if (value === SuspendState.COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}
