package commentary

import com.flipboard.data.models.Commentary

/**
 * The comments of an item loaded so far, oldest first. [nextPageKey] asks the server for the next
 * page; without one every comment is loaded.
 */
data class CommentThread(
    val comments: List<Commentary>,
    val nextPageKey: String? = null,
) {
    val hasMoreComments: Boolean get() = nextPageKey != null
}

fun emptyCommentThread(): CommentThread = CommentThread(emptyList())
