package commentary2

import com.flipboard.data.models.ValidSectionLink

/**
 * What the comment sheet shows for one item: the item itself ([primary]), the flip that brought it
 * ([flip], when there is one), whether the user may reply, and the ids that comments, flags and
 * usage events are sent with.
 */
data class CommentaryUiState(
    val isCommentable: Boolean,
    val id: String,
    val socialServiceActivityId: String,
    val service: String,
    val serviceDisplayName: String?,
    val primary: CommentaryItemModel,
    val flip: FlipAttribution?,
    val reportSectionId: String?,
    val currentSectionId: String,
    val currentSectionName: String?,
    val isMagazineComment: Boolean,
    val sourceSectionRemoteId: String?,
    val navFrom: String,
    /** The user id of the item's author, whose comments the sheet marks. */
    val authorId: String? = null,
)

/** The item a comment sheet is about, as its header shows it. */
data class CommentaryItemModel(
    val title: String?,
    val text: String?,
    val linkedHashtags: List<ValidSectionLink>?,
    val authorName: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val showCommenters: Boolean,
)
