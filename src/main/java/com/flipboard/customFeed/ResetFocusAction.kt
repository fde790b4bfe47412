/*
 * Keyboard action that runs the dismiss callback, clears focus and resets the expandable section
 * to Default, in the same order as ClearFocusAction, while exposing its two callbacks as public
 * properties.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

import app.customfeed.ui.ExpandableSection

class ResetFocusAction(
    val onDismiss: () -> Unit,
    private val focusManager: FocusManager,
    val onStateChange: (ExpandableSection) -> Unit,
) : Function1<KeyboardActionScope, Unit> {

    override fun invoke(rowScope: KeyboardActionScope) {
        dismissAndReset(rowScope)
    }
    fun dismissAndReset(rowScope: KeyboardActionScope) {
        onDismiss.invoke()
        focusManager.clearFocus()
        onStateChange.invoke(ExpandableSection.Default)

    }
}
