/*
 * A COMMENT-type list row carrying a comment, its FeedItem, nesting depth and the comment it
 * answers.
 */
package commentary

import flipboard.model.Commentary
import flipboard.model.FeedItem

internal class CommentListItem(
    val displayComment: Commentary,
    val replyItem: FeedItem,
    val indentationLevel: Int,
    val replyComment: Commentary
) : RowItem(CommentaryItemType.COMMENT)
