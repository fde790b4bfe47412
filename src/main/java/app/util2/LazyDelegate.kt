package app.util2

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate made by [factory] on the first read or write, then used for all later ones.
 */
fun <T> lazyDelegate(factory: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private val delegate by lazy(factory)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
    }

object DelegateFactory {
    @JvmStatic
    fun <T> lazyDelegate(factory: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
        app.util2.lazyDelegate(factory)
}
