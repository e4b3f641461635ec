// Stand-in for the coroutine runtime that SendAllCollector calls: the size to presize a list with.
package collections

object CollectionHelpers {
    /** The size of a collection, else 10. */
    fun sizeOrDefault(list: Iterable<*>): Int = if (list is Collection<*>) list.size else 10
}
