/*
 * Finishes or restarts title editing depending on the hasTitle flag, which is fixed when the
 * action is built.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

import app.customfeed.ui.ExpandableSection

class TitleEditDoneAction(
    private val hasTitle: Boolean,
    private val onDone: () -> Unit,
    private val focusManager: FocusManager,
    private val onStateChange: (ExpandableSection) -> Unit,
    private val focusRequester: FocusRequester):Function0<Unit> {
    override fun invoke() {
        if (hasTitle) {
            onDone.invoke()
            focusManager.clearFocus()
            onStateChange.invoke(ExpandableSection.Default)
        } else {
            // Without a title, the section returns to EditTitle before focus is requested, so the
            // user stays in the editor.
            onStateChange.invoke(ExpandableSection.EditTitle)
            focusRequester.requestFocus()
        }
    }

}
