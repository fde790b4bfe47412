package app.util2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Keeps released objects by key for reuse: at most [maxKeys] keys, at most [maxPerKey] objects
 * each; what does not fit is dropped.
 */
class ViewPool<K>(private val maxKeys: Int, private val maxPerKey: Int) {
    private val pool = HashMap<K, ArrayDeque<Any>>()

    fun release(key: K, item: Any) {
        val items = pool[key] ?: if (pool.size < maxKeys) ArrayDeque<Any>().also { pool[key] = it } else return
        if (items.size < maxPerKey) items.addLast(item)
    }

    fun put(key: K, item: Any) = release(key, item)

    /** A pooled object of [key] as a [type], or null when none is left. */
    fun <T> acquire(key: K, type: Class<T>): T? = pool[key]?.removeLastOrNull()?.let { type.cast(it) }

    fun <T> get(key: K, type: Class<T>): T? = acquire(key, type)

    fun <T> obtain(key: K, type: Class<T>): T? = acquire(key, type)

    /** A released view of layout [layoutId], else one inflated from it (into [parent] when [attach]). */
    fun getView(context: Context, layoutId: K, parent: ViewGroup?, attach: Boolean): View =
        acquire(layoutId, View::class.java) ?: LayoutInflater.from(context).inflate(layoutId as Int, parent, attach)

    fun recycleView(layoutId: K, view: View) = release(layoutId, view)

    companion object {
        private var shared: ViewPool<Int>? = null

        /** The flip-page feed's views by layout id; [clear] drops them when its screen goes. */
        @JvmStatic
        fun getInstance(): ViewPool<Int> = shared ?: ViewPool<Int>(32, 6).also { shared = it }

        @JvmStatic
        fun clear() {
            shared = null
        }
    }
}
