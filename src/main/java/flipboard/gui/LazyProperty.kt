package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Read-only property delegate that computes its value with [initializer] on first access
 * and returns the cached value afterwards.
 */
internal class LazyProperty<in T, out V : Any>(private val initializer: (thisRef: T, property: KProperty<*>) -> V) :
        ReadOnlyProperty<T, V> {

    /**
     * A private sentinel marks the unset state, and the non-null V result is cached.
     */
    private var value: Any? = Uninitialized

    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        // The initializer runs on the first read only, because its non-null result never equals
        // the sentinel.
        if (value == Uninitialized) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object Uninitialized
}
