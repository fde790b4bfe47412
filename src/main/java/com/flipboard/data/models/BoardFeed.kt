package com.flipboard.data.models

import com.flipboard.networking.flap.data.BoardRanking

/** What a feed is: its id, kind and how it shows (title, description, image). */
data class FeedInfo(
    val remoteId: String,
    val feedType: String,
    val service: String?,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
)

/**
 * A board (custom feed) as built from the server's board info: the sections it is made of,
 * how it ranks their items, and the topic filter it applies. [version] is the server's revision,
 * which an update has to name.
 */
data class BoardFeed(
    val feedInfo: FeedInfo,
    val boardId: String,
    val version: Int,
    val ranking: BoardRanking,
    val subsections: List<BoardSubsection>,
    val filter: BoardFilter?,
)

/** One section a board is made of. */
data class BoardSubsection(val feedInfo: FeedInfo)

/** How a filter combines its parts; the names are the server's values. */
enum class FilterOperation {
    AND,
    ANY,
    NONE,
}

/** A board's topic filter: [filters] combined by [operation]. */
data class BoardFilter(
    val operation: FilterOperation?,
    val filters: List<BoardFilterQuery>?,
)

/** One part of a filter: items matching [operation] over the topic ids in [values]. */
data class BoardFilterQuery(
    val operation: FilterOperation?,
    val values: List<String>?,
)
