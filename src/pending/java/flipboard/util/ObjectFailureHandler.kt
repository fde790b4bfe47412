package flipboard.util

import bo.g_2

class ObjectFailureHandler(private val action: () -> Unit) : g_2<Throwable> {
    /**
     * The throwable is discarded, so the action runs the same way for any error.
     */
    override fun accept(t: Throwable) {
        action()
    }
}
