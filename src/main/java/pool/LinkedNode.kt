package pool

/**
 * One group of the grouped LRU map: its key, its values and its place in the ring. A new node
 * links to itself, which makes the key-less node the ring's head.
 */
class LinkedNode(@JvmField val key: CacheKey?) {
    @JvmField
    var values: MutableList<Any?>? = null

    @JvmField
    var next: LinkedNode = this

    @JvmField
    var prev: LinkedNode = this
}
