package com.flipboard.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A link to a section that can be opened: it always has the section's id.
 */
@Parcelize
data class ValidSectionLink(
    val remoteid: String,
    val type: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val authorDisplayName: String? = null,
    val userID: String? = null,
    val username: String? = null,
    val verifiedType: String? = null,
    /** A web address for the section, when it has one. */
    val url: String? = null,
    /** For a link inside a text: the linked words, and where they are as [start, length]. */
    val text: String? = null,
    val range: List<Int>? = null,
) : Parcelable {
    /** The @handle a mention link stands for. */
    val handle: String? get() = username

    val remoteId: String get() = remoteid

    /** A link to the author of what it stands beside (a comment's, a post's). */
    val isAuthor: Boolean get() = type == "author"
    val sectionId: String get() = remoteid

    /** The address of the section's image, its smallest size; null without an image. */
    val imageUrl: String? get() = image?.urlsBySize?.firstOrNull()?.second
}
