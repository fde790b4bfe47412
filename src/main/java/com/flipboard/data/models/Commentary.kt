package com.flipboard.data.models

/**
 * One entry of an item's social activity (a comment, like, share or flip) with its author, and
 * the replies to it.
 */
data class Commentary(
    val id: String?,
    val type: String?,
    val text: String?,
    /** Seconds since the epoch. */
    val dateCreated: Long,
    val authorDisplayName: String?,
    val authorUsername: String?,
    val authorDescription: String? = null,
    val authorImage: ValidImage?,
    val userid: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val sourceURL: String?,
    val hidden: Boolean,
    val referredByItems: List<Commentary>?,
    /** The target of the user's magazine the comment was posted in, when it is shown in one. */
    val magazineTarget: String? = null,
) {
    val userId: String? get() = userid
}
