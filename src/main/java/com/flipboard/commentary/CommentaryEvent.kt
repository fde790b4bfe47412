package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import mentions.Mention

/**
 * A reply the user started from the comment sheet: to the comment [parentCommentId] (null for a
 * reply to the item itself) by [authorName], who wrote [text]. [mention] is put at the start of
 * the new comment, so the author is told of the reply.
 */
open class CommentaryEvent(
    val parentCommentId: String?,
    val authorName: String?,
    val text: String?,
    val mention: Mention?,
) {
    /** A comment ([commentary], whose id is [commentId]) was tapped: its menu opens. */
    class CommentaryClickedEvent(val commentary: Commentary, val commentId: String?) :
        CommentaryEvent(commentId, commentary.authorDisplayName, commentary.text, null)
}
