package com.flipboard.commentary

import mentions.Mention

/**
 * A reply the user started from the comment sheet: to the comment [parentCommentId] (null for a
 * reply to the item itself) by [authorName], who wrote [text]. [mention] is put at the start of
 * the new comment, so the author is told of the reply.
 */
data class CommentaryEvent(
    val parentCommentId: String?,
    val authorName: String?,
    val text: String?,
    val mention: Mention?,
)
