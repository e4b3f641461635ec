// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: a two-argument function,
// the form of a one-argument suspend function (its argument and its continuation).
package functions

typealias BinaryFunction = Function2<Any?, Any?, Any?>
