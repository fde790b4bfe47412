package flipboard.gui.section

import ads.ActionListItemHolder

class SecondaryToggleHandler(
    private val toggle: (Boolean, Boolean) -> Unit,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(it: ActionListItemHolder) {
        onSecondaryClick(it)
    }

    private fun onSecondaryClick(it: ActionListItemHolder) {
        // Always sets the first flag true and the second false. The clicked holder is ignored.
        toggle(true, false)
    }
}
