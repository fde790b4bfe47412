/*
 * Calls the optional callback if present; with a null callback, invoking does nothing.
 */
package app.customfeed.ui

class NullableCallbackAction(private val callback: (() -> Unit)?) : Function0<Unit> {
    override fun invoke() {
        callback?.invoke()
    }
}
