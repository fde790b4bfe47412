/*
 * Clears focus first and then switches the expandable section to Filters, so no field keeps focus
 * while that section opens.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager

import app.customfeed.ui.ExpandableSection

class OpenFiltersAction2(
    val focusManager: FocusManager,
    val onStateChange: (ExpandableSection) -> Unit,
)  :Function0<Unit> {
    override fun invoke() {
        focusManager.clearFocus()
        onStateChange.invoke(ExpandableSection.Filters)
    }

}
