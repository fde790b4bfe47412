/*
 * Click handler that ignores the clicked row and always calls the wrapped two-flag callback with
 * true and false.
 */
package flipboard.gui.section

import ads.ActionListItemHolder

class SecondaryToggleHandler(
    private val toggle: (Boolean, Boolean) -> Unit,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(holder: ActionListItemHolder) {
        onSecondaryClick(holder)
    }

    private fun onSecondaryClick(holder: ActionListItemHolder) {
        toggle(true, false)
    }
}
