package pool

/** A key of the grouped LRU map that goes back to its pool once the map is done with it. */
interface CacheKey {
    fun offer()
}
