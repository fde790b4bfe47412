/*
 * Runs the wrapped action only when the two stored integers differ.
 */
package app.customfeed.ui

class ConditionalInvokeAction(
    private val first: Int,
    private val second: Int,
    private val action: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        if (first != second) action()
    }
}
