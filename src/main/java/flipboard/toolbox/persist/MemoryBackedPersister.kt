package flipboard.toolbox.persist

import android.os.AsyncTask
import android.util.LruCache

/**
 * Memory cache wrapper for a backing persister. Keeps objects in a memory LRU cache for fast access. Any [put] or
 * [remove] operation is also passed on to the backing persister in the background.
 *
 * @param delegate Backing persister that writes and removals are passed on to.
 */
class MemoryBackedPersister @JvmOverloads constructor(
        val delegate: Persister,
        maxSize: Int = 10
) : Persister {

    /**
     * maxSize counts entries, not bytes.
     */
    private val memoryCache: LruCache<String, Any> = LruCache(maxSize)

    override fun put(key: String, value: Any) {
        // The cache is updated first, so a following get returns the value before the background
        // write finishes.
        memoryCache.put(key, value)

        // execute() runs tasks one at a time in call order, so delegate puts and removes stay
        // ordered.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                delegate.put(key, value)
                return null
            }
        }.execute()
    }

    override fun <T> get(key: String, type: Class<T>): T? {
        var value: T? = memoryCache.get(key) as T?

        if (value == null) {
            value = delegate.get(key, type)
        }

        // Delegate hits are cached too.
        if (value != null) {
            memoryCache.put(key, value)
        }

        return value
    }

    override fun remove(key: String) {
        memoryCache.remove(key)
        object: AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                delegate.remove(key)
                return null
            }
        }.execute()
    }
}
