/*
 * Callback that clears the commentary view model's selection through the presenter.
 */
package com.flipboard.commentary

internal class ClearSheetAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.getCommentaryViewModelOf().clearSelection()
    }
}
