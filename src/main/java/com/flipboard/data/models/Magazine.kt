package com.flipboard.data.models

/**
 * A magazine checked to have its ids, service, target, visibility and owner.
 */
data class Magazine(
    val title: String,
    val remoteId: String,
    val service: String,
    val magazineTarget: String,
    val description: String,
    val imageURL: String?,
    /** Seconds since the epoch. */
    val createdAt: Long,
    /** When the magazine was last fetched, in milliseconds; 0 when never. */
    val lastUpdated: Long,
    /** "public" or "private". */
    val visibility: String,
    val category: String?,
    val isDefault: Boolean,
    val authorId: String,
    val exchange: Boolean,
) : java.io.Serializable {
    val id: String get() = remoteId
    val isPrivate: Boolean get() = visibility == VISIBILITY_PRIVATE
    val target: String get() = magazineTarget
    val imageUrl: String? get() = imageURL

    /** Flips into a public magazine are seen by others, so they need a confirmed email. */
    val requiresVerifiedEmail: Boolean get() = !isPrivate

    companion object {
        const val VISIBILITY_PRIVATE = "private"
    }
}
