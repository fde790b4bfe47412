/*
 * Every call runs its request on the IO dispatcher and turns the server's BoardResponse into an
 * ApiResult through toApiResult. Only the first result of a response is used to build the board.
 * The conversion first builds a board feed from the response, then copies its id, version, texts,
 * ranking and filter. Subsections become source lookup items, and the response's section lookup
 * becomes filter lookup items. updateBoard sends only differences against the FeedBoardData it is
 * given, so that data must describe the board as it was last loaded.
 */
package app.customfeed.ui

import api.ApiResult
import board.BoardResult
import board.BoardSourceType
import board.SectionLookupItem
import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.FilteredFeedSource
import com.flipboard.data.models.FeedInfo
import com.flipboard.data.models.FilterOperation
import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.BoardRanking
import com.flipboard.networking.flap.response.BoardInfoResponse
import com.flipboard.networking.flap.response.BoardResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import mappers.toApiResult

/**
 * Reads, creates and updates boards (custom feeds) on the Flap server for the feed builder.
 */
class BoardRepository(
    private val service: FlapService,
) {

    suspend fun getBoard(boardId: String): ApiResult<BoardResult> = withContext(Dispatchers.IO) {
        service.getBoards(boardId).toApiResult { it.firstBoard() }
    }

    suspend fun createBoard(
        title: String,
        description: String,
        ranking: BoardRanking,
        selectedSources: List<String>,
        selectedFilters: List<FilteredFeedSource>,
    ): ApiResult<BoardResult> = withContext(Dispatchers.IO) {
        service.createBoard(title, description, ranking.name, selectedSources, selectedFilters.toFilterJson())
            .toApiResult { it.firstBoard() }
    }

    /**
     * Sends the new title, description, ranking and filter of the bound board, adding the
     * selected sources it does not hold yet and removing the ones no longer selected.
     */
    suspend fun updateBoard(
        data: FeedBoardData,
        title: String,
        description: String?,
        ranking: BoardRanking,
        selectedSources: List<FeedSource>,
        selectedFilters: List<FilteredFeedSource>,
    ): ApiResult<BoardResult> = withContext(Dispatchers.IO) {
        val board = data.boardResult
        // The differences rely on FeedSource equality. With held sources {a, b} and selected {b,
        // c}, added is [c] and removed is [a], and b is not sent again.
        val added = selectedSources.filter { it !in data.feedSources }.map { it.getRemoteId() }
        val removed = data.feedSources.filter { it !in selectedSources }.map { it.getRemoteId() }
        // The board's version goes with its id, and a null description is sent as an empty string.
        service.updateBoard(
            board.id, board.version, title, description.orEmpty(), ranking.name, added, removed,
            selectedFilters.toFilterJson()
        ).toApiResult { it.firstBoard() }
    }

    /**
     * Gives null when results is empty or when the first result yields no board feed. Any later
     * results are ignored.
     */
    private fun BoardResponse.firstBoard(): BoardResult? = results.firstOrNull()?.toBoardResult()

    private fun BoardInfoResponse.toBoardResult(): BoardResult? {
        // A response that cannot build a board feed gives null rather than a partial board.
        val feed = buildBoardFeed() ?: return null
        return BoardResult(
            id = feed.boardId,
            version = feed.version,
            title = feed.feedInfo.title.orEmpty(),
            description = feed.feedInfo.description,
            ranking = feed.ranking,
            items = feed.subsections.map { it.feedInfo.toLookupItem(BoardSourceType.source) },
            filter = feed.filter,
            sectionLookup = sectionLookup.mapNotNull { it.resolveFeedInfo()?.toLookupItem(BoardSourceType.filter) },
        )
    }

    private fun FeedInfo.toLookupItem(kind: BoardSourceType) =
        SectionLookupItem(remoteId, title.orEmpty(), feedType, imageUrl, kind)

    /**
     * The filter as the server reads it, the reverse of buildFilterItems: inclusive sources under
     * ANY, exclusive ones under NONE, both joined by AND.
     */
    private fun List<FilteredFeedSource>.toFilterJson(): JsonElement {
        // With source x inclusive and y exclusive, the result is AND over [{ANY, [x]}, {NONE,
        // [y]}]. Within each part, the ids keep the list's order.
        val parts = listOf(FilterType.Inclusive to FilterOperation.ANY, FilterType.Exclusive to FilterOperation.NONE)
            .mapNotNull { (type, operation) ->
                val ids = filter { it.filterType == type }.map { JsonPrimitive(it.getRemoteId()) }
                // A filter type with no sources is left out rather than sent with empty values. An
                // empty list therefore yields AND over an empty filters array.
                if (ids.isEmpty()) null else JsonObject(
                    mapOf("operation" to JsonPrimitive(operation.name), "values" to JsonArray(ids))
                )
            }
        return JsonObject(mapOf("operation" to JsonPrimitive(FilterOperation.AND.name), "filters" to JsonArray(parts)))
    }
}
