/*
 * Dismiss callback that clears focus through the FocusManager first, then resets the mentions view
 * model.
 */
package com.flipboard.commentary

import androidx.compose.ui.focus.FocusManager

internal class ToxicDismissAction(
    private val sheetState: FocusManager,
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        sheetState.clearFocus()
        presenter.getMentionsViewModelOf().reset()
    }
}
