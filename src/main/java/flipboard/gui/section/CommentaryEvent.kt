package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * A tap that opens an item's comments: from a flip, from a like, or with the keyboard up to write
 * one.
 */
sealed class CommentaryEvent {
    class CommentaryClickedEvent(
        val item: FeedItem,
        val fromFlip: Boolean = false,
        val showKeyboard: Boolean = false,
        val fromLike: Boolean = false,
    ) : CommentaryEvent()
}
