/*
 * Callback that hides the flips sheet by setting its visibility to false.
 */
package com.flipboard.commentary

internal class DismissFlipsAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.getCommentaryViewModelOf().setFlipsSheetVisible(false)
    }
}
