/*
 * Callback that reads the shared Ref's element at click time and passes it to setReplyCommentId,
 * then hides the reply with setReplyVisible(false).
 */
package com.flipboard.commentary

import kotlin.jvm.internal.Ref

internal class ToggleReplyAction(
    private val commentId: Ref.BooleanRef,
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.getCommentaryViewModelOf().setReplyCommentId(commentId.element)
        presenter.getCommentaryViewModelOf().setReplyVisible(false)
    }
}
