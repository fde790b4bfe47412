/*
 * Adapts a plain callback into a Function0 object that forwards each call.
 */
package app.customfeed.ui

class InvokeCallbackAction(
    private val callback: () -> Unit
) : Function0<Unit> {
    override fun invoke() = callback()
}
