// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: kotlin-stdlib's Continuation.
package continuations

typealias ResumeHandle = kotlin.coroutines.Continuation<Any?>
