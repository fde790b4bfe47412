package com.flipboard.networking.flap.response

import com.flipboard.data.models.FeedInfo
import com.flipboard.networking.flap.FeedLogger
import app.util2.nullIfBlank

/** The feed fields a board and each of its sections carry in a board reply. */
interface BoardInfoSource {
    val remoteid: String?
    val feedType: String?
    val service: String?
    val title: String?
    val description: String?
    val image: Image?

    /** Null (with a warning) when the remote id or the feed type is missing or blank. */
    fun resolveFeedInfo(): FeedInfo? {
        val remoteId = FeedLogger.logIfNull(remoteid?.nullIfBlank()) { "remoteid is blank" } ?: return null
        val type = FeedLogger.logIfNull(feedType?.nullIfBlank()) { "feedType is blank for $remoteId" } ?: return null
        return FeedInfo(remoteId, type, service, title, description, image?.largestAvailableUrl)
    }
}
