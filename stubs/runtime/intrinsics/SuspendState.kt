// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: the suspension marker of kotlin-stdlib.
package intrinsics

object SuspendState {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
