package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * One page found by the flipus (URL lookup) call, as kept under its id in [FlipusResult.flip]:
 * the page's id, texts, publisher and pictures.
 */
@Serializable
class FlipResult(
    val remoteId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    /** The publisher's picture. */
    val imageUrl: String? = null,
    val domain: String? = null,
    /** The publisher's name. */
    val feed: String? = null,
    val date: DateValue? = null,
    val images: List<ImageEntry>? = null,
) {
    /** A date as the server writes it (ISO 8601). */
    @Serializable
    class DateValue(val value: String? = null)

    @Serializable
    class ImageEntry(val image: Image? = null)

    @Serializable
    class Image(val url: String? = null)
}
