package com.flipboard.networking.flap.response

import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

/** The reply of findOrAddRssFeed: the feed section(s) the server found or made for the URL. */
@Serializable
class RssResponse(val results: List<RssFeedResponse> = emptyList()) : FlapResult()

@Serializable
data class RssFeedResponse(
    val remoteid: String? = null,
    val title: String? = null,
    val image: Image? = null,
)
