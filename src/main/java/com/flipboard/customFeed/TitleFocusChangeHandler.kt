/*
 * Keeps the expandable section in step with focus on the title field. Gaining focus opens
 * EditTitle, and losing focus with a non-empty title dismisses and resets to Default. The title
 * and the state are captured at construction.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState

import app.customfeed.ui.ExpandableSection
import app.customfeed.ui.LandingPageUiState

class TitleFocusChangeHandler(
    private val state: LandingPageUiState,
    private val onStateChange: (ExpandableSection) -> Unit,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val focusManager: FocusManager
) :Function1<FocusState,Unit> {
    override fun invoke(associatedTag: FocusState) {
        onFocusChanged(associatedTag)
    }

    fun onFocusChanged(focusState: FocusState) {
        // Open title editing when the field gains focus
        if (focusState.hasFocus && state.expandableSectionState != ExpandableSection.EditTitle) {
            // The guard skips this call when EditTitle is already set, so repeated focus events do
            // not send it again.
            onStateChange.invoke(ExpandableSection.EditTitle)
        }
        // With an empty title, losing focus leaves the section unchanged, so editing is not closed
        // without a title.
        if (title.isNotEmpty() && !focusState.hasFocus) {
            onDismiss.invoke()
            focusManager.clearFocus()
            onStateChange.invoke(ExpandableSection.Default)
        }
    }

}
