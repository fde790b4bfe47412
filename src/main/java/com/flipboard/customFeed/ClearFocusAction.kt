/*
 * Keyboard action that runs the dismiss callback, clears focus and returns the expandable section
 * to Default when a text field's keyboard action fires.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

import app.customfeed.ui.ExpandableSection

class ClearFocusAction(
    private val onDismiss: () -> Unit,
    private val focusManager: FocusManager,
    private val onStateChange: (ExpandableSection) -> Unit,
):Function1<KeyboardActionScope,Unit> {

    override fun invoke(associatedTag: KeyboardActionScope) {
        dismissAndReset(associatedTag)
    }
    /**
     * Dismiss runs before focus is cleared, and the section reset always comes last.
     */
    fun dismissAndReset(associatedTag: KeyboardActionScope) {
        onDismiss()
        focusManager.clearFocus()
        onStateChange(ExpandableSection.Default)
    }
}
