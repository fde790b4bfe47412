package helpers

/**
 * Handed each value a walk over a collection finds.
 */
fun interface ValueCallback<T> {
    fun onValue(value: T)
}
