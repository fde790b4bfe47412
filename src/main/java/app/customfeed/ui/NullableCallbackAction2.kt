/*
 * Behaves like NullableCallbackAction: it invokes the callback only when it is non-null.
 */
package app.customfeed.ui

class NullableCallbackAction2(private val callback: (() -> Unit)?) : Function0<Unit> {
    override fun invoke() {
        callback?.invoke()
    }
}
