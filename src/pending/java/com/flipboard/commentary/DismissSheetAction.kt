/*
 * Callback that hides the comment sheet by setting its visibility false.
 */
package com.flipboard.commentary

internal class DismissSheetAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.getCommentaryViewModelOf().setCommentSheetVisible(false)
    }
}
