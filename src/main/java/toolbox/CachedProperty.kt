package toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose first read takes its value from [initializer]; after that it holds the last
 * value read or assigned, so a later assignment replaces the initial value.
 */
class CachedProperty<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        return value as T
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
