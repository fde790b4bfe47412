/*
 * Section click callback that sends a SectionClickedEvent for the held header, and does nothing
 * when onEvent is null.
 */
package com.flipboard.commentary

import commentaryviews.CommentHeaderViews

internal class CommentHeaderSelectAction(
    private val onEvent: ((CommentaryEvent) -> Unit)?,
    private val header: CommentHeaderViews,
) : Function0<Unit> {
    override fun invoke() {
        onEvent?.invoke(CommentaryEvent.SectionClickedEvent(header))
    }
}
