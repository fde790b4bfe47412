/*
 * Clears focus and then switches the expandable section to Sources, the same two steps
 * OpenSourcesAction runs.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager

import app.customfeed.ui.ExpandableSection

class OpenSourcesSheetAction(
    private val focusManager: FocusManager,
    private val onStateChange: (ExpandableSection) -> Unit,
) :Function0<Unit> {
    override fun invoke() {
        focusManager.clearFocus()
        onStateChange.invoke(ExpandableSection.Sources)
    }

}
