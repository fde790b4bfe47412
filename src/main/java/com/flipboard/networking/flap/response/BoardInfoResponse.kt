/*
 * Holds one deserialized board entry and turns it into a BoardFeed, returning null as soon as a
 * required piece fails its check. The checks run in a fixed order: feedType must equal "board",
 * then resolveFeedInfo, boardId, version and ranking must each yield a value.
 */
package com.flipboard.networking.flap.response

import com.flipboard.data.models.BoardFeed
import com.flipboard.networking.flap.data.BoardRanking2
import kotlinx.serialization.Serializable
import com.flipboard.networking.flap.FeedLogger
import app.util2.nullIfBlank

@Serializable
data class BoardInfoResponse(
    override val remoteid: String? = null,
    override val feedType: String? = null,
    override val service: String? = null,
    override val title: String? = null,
    override val description: String? = null,
    override val image: Image? = null,
    val boardId: String? = null,
    val version: Int? = null,
    val ranking: String? = null,
    val subsections: List<BoardSubsectionInfoResponse> = emptyList(),
    val filter: BoardFilterResponse? = null,
    /** The topics that [filter] names, so that they can be shown by title. */
    val sectionLookup: List<BoardSubsectionInfoResponse> = emptyList(),
) : BoardInfoSource {
    fun buildBoardFeed(): BoardFeed? {
        if (feedType != "board") {
            FeedLogger.warn { "incorrect feedType: $feedType" }
            return null
        }
        val feedInfo = resolveFeedInfo() ?: return null
        // A blank boardId is treated like a missing one, so "  " also stops the build.
        val boardId = FeedLogger.logIfNull(boardId?.nullIfBlank(), BoardIdBlankMessage) ?: return null
        val version = FeedLogger.logIfNull(version, VersionNullMessage) ?: return null
        // A missing or blank ranking means personalized; an unknown name is rejected
        val ranking = if (ranking.isNullOrBlank()) {
            BoardRanking2.personalized
        } else {
            // The match is by exact, case-sensitive name, so "Personalized" finds nothing and the
            // build ends below.
            BoardRanking2.values().find { it.name == ranking }
        }
        // this.ranking reads the raw string property, because the local val shadows it.
        val finalRanking = FeedLogger.logIfNull(ranking) { "invalid ranking: ${this.ranking}" } ?: return null
        // Subsections that cannot be built are dropped rather than failing the whole board, and a
        // missing filter stays null.
        val subsections = subsections.mapNotNullTo(mutableListOf()) { it.buildBoardSubsection() }
        return BoardFeed(feedInfo, boardId, version, finalRanking, subsections, filter?.buildBoardFilter())
    }
}
