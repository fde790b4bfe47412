package app.util2

/**
 * Keeps up to [maxSize] released objects (views taken off screen) for reuse: a caller takes one by
 * removing it from [items]; what is released beyond the size is dropped.
 */
class ObjectPool(private val maxSize: Int) {
    private val pooled = ArrayList<Any>(maxSize)

    /** The pooled objects, oldest first. */
    fun items(): MutableList<Any> = pooled

    fun release(item: Any) {
        if (pooled.size < maxSize && pooled.none { it === item }) {
            pooled.add(item)
        }
    }
}
