// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call.
package runtime

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

object ContinuationHelpers {
    /** The continuation as its context's dispatcher resumes it (the continuation itself when there is none). */
    fun intercepted(cont: Continuation<Any?>): Continuation<Any?> =
        cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
}
