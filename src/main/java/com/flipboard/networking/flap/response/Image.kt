package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/** An image as the server sends it: up to four sizes of one picture. */
@Serializable
data class Image(
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val original_width: Int = 0,
    val original_height: Int = 0,
) {
    /** The URL of the largest size there is, or null when there is none. */
    val largestAvailableUrl: String? get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL
}
