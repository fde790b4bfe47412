package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/** One social activity entry (a comment, like, share or flip) as the server sends it. */
@Serializable
data class Item(
    val id: String? = null,
    val type: String? = null,
    val text: String? = null,
    /** Seconds since the epoch. */
    val dateCreated: Long = 0,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: Image? = null,
    val userid: String? = null,
    val sourceURL: String? = null,
    val isHidden: Boolean? = null,
)
