package search

import com.flipboard.networking.flap.response.Image

/** An RSS feed found or added by its address; the custom feed builder turns it into a source. */
interface RssResult {
    fun remoteId(): String

    fun title(): String

    fun image(): Image?
}
