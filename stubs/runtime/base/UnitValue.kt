// Stand-in for the coroutine runtime that SendAllCollector and ChannelSendTask call: Unit, handed on to kotlin-stdlib.
package base

object UnitValue {
    @JvmField
    val instance: Unit = Unit
}
