/*
 * Click callback that sends onEvent a CommentaryClickedEvent carrying both the held commentary and
 * its id.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary

internal class CommentSelectAction(
    private val onEvent: (CommentaryEvent) -> Unit,
    private val commentary: Commentary,
) : Function0<Unit> {
    override fun invoke() {
        onEvent(CommentaryEvent.CommentaryClickedEvent(commentary, commentary.id))
    }
}
