/*
 * Each invoke first calls f_2.a on the sheet state, then sends navigation to the Filters section.
 */
package com.flipboard.customFeed

import app.customfeed.ui.ExpandableSection
import y0.f_2
import y0.g_2

private class OpenFiltersAction(
    private val sheetState: g_2,
    private val onNavigate: (ExpandableSection) -> Unit,
) : () -> Unit {
    override fun invoke() {
        f_2.a(sheetState, false, 1, null)
        onNavigate(ExpandableSection.Filters)
    }
}
