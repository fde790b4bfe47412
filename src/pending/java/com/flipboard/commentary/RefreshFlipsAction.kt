/*
 * Callback asking the commentary view model, through the presenter, to refresh flips.
 */
package com.flipboard.commentary

internal class RefreshFlipsAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.getCommentaryViewModelOf().refreshFlips()
    }
}
