/*
 * Searches a remote service for feed sources, turns search hits into FeedSource values, and groups
 * them into FeedSourceGroups by source type. getRemoteFeedSources runs the two search methods
 * listed in createFetchers side by side. It returns whichever of them succeeded. Each search and
 * remote method runs on Dispatchers.IO and turns any non-success response into ApiError.Unknown.
 * getUserFeedSources reads the session's sections directly, with no network call.
 */
package app.customfeed.ui

import api.ApiError
import api.ApiResult
import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.FilteredFeedSource
import com.flipboard.customFeed.SourceType
import com.flipboard.customFeed.fromSection
import com.flipboard.customFeed.searchItemToFeedSource
import com.flipboard.networking.flap.FlapService
import flipboard.service.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import mappers.toApiResult
import com.flipboard.networking.flap.response.RssFeedResponse
import service.ServiceId

class SourcesRepository(
    private val service: FlapService,
) {

    /**
     * The order of this list sets the order of the groups that getRemoteFeedSources returns. Each
     * fetcher gets the same query string.
     */
    private fun createFetchers(): List<suspend (String) -> ApiResult<FeedSourceGroups>> =
        listOf(
            ::getFlipboardFeedSources,
            ::getFlipboardFeedSourcesAllSections
        )

    private suspend fun getFlipboardFeedSources(query: String): ApiResult<FeedSourceGroups> {
        return withContext(Dispatchers.IO) {
            // Asks for up to 50 results. Null categories or null searchResultItems become empty
            // lists, so a sparse response still succeeds. Sources of type Unknown are dropped.
            when (val res = service.querySections(query, 50)) {
                is com.slack.eithernet.ApiResult.Success -> {
                    val items = res.value.categories
                    val feedSources = items?.map { it.searchResultItems ?: emptyList() }
                        ?.flatten()
                        ?.map { it.searchItemToFeedSource() }
                        ?.filter { it.getSourceType() != SourceType.Unknown }
                        ?: emptyList()
                    // A type with no hits ends up as an empty list in its group rather than null.
                    // For example, three magazine hits and nothing else give magazineSources of
                    // size three, and topic, profile and RSS lists that are all empty.
                    val groupedItems = feedSources.groupBy { it.getSourceType() }
                    ApiResult.Success(
                        FeedSourceGroups(
                            ServiceId.flipboard,
                            topicSources = groupedItems[SourceType.Topic] ?: emptyList(),
                            magazineSources = groupedItems[SourceType.Magazine] ?: emptyList(),
                            profileSources = groupedItems[SourceType.Profile] ?: emptyList(),
                            rssFeedSources = groupedItems[SourceType.RssFeed] ?: emptyList(),
                        )
                    )
                }

                else -> ApiResult.Failure(ApiError.Unknown())
            }
        }
    }


    private suspend fun getFlipboardFeedSourcesAllSections(query: String): ApiResult<FeedSourceGroups> {
        return withContext(Dispatchers.IO) {
            // Asks for up to 200 results but keeps only RssFeed hits. The groupBy therefore has at
            // most one key, and the other groups stay at their defaults.
            when (val res = service.queryAllSections(query, 200)) {
                is com.slack.eithernet.ApiResult.Success -> {
                    val items = res.value.searchResultItems
                    val feedSources = items.orEmpty()
                        .map { it.searchItemToFeedSource() }
                        .filter { it.getSourceType() == SourceType.RssFeed }
                    val groupedItems = feedSources.groupBy { it.getSourceType() }
                    ApiResult.Success(
                        FeedSourceGroups(
                            ServiceId.flipboard,
                            rssFeedSources = groupedItems[SourceType.RssFeed] ?: emptyList(),
                        )
                    )
                }

                else -> ApiResult.Failure(ApiError.Unknown())
            }
        }
    }

    suspend fun addRssFeedSource(query: String): ApiResult<RssFeedResponse> {
        return withContext(Dispatchers.IO) {
            // The response is mapped to its first result entry.
            service.findOrAddRssFeed(query).toApiResult { it.results.firstOrNull() }
        }
    }


    suspend fun getRecommendedFilterSources(
        filterType: FilterType,
        queries: List<String>
    ): ApiResult<List<FilteredFeedSource>> {
        return withContext(Dispatchers.IO) {
            // All queries go out in one request. Every returned item is turned into a filter item
            // of type Topic, using the caller's filterType.
            when (val res = service.getFilterTopicRecommendations(queries)) {
                is com.slack.eithernet.ApiResult.Success -> {
                    val items = res.value.items
                    ApiResult.Success(
                        items.orEmpty().map { it.recommendedToFilterItem(filterType, SourceType.Topic) }
                    )
                }

                else -> ApiResult.Failure(ApiError.Unknown())
            }
        }
    }

    // Runs all fetchers in parallel; fails only when every fetcher failed.
    suspend fun getRemoteFeedSources(query: String): ApiResult<List<FeedSourceGroups>> {
        return withContext(Dispatchers.IO) {
            val fetchers = createFetchers()
            // The async calls run as children of this withContext scope. An exception thrown by
            // one fetcher makes awaitAll throw and cancels the other fetcher. A failed response,
            // by contrast, comes back as ApiResult.Failure.
            val deferredResults = fetchers.map { fetcher ->
                async { fetcher(query) }
            }

            val results = deferredResults.awaitAll()

            // For example, if the first fetcher fails and the second succeeds, the result is a
            // Success holding one group.
            if (results.all { it is ApiResult.Failure }) {
                ApiResult.Failure(ApiError.Unknown())
            } else {
                ApiResult.Success(
                    results.filterIsInstance<ApiResult.Success<*>>().map { it.value as FeedSourceGroups }
                )
            }
        }
    }

    /**
     * Hidden sections are skipped, and so are sections whose fromSection conversion yields null.
     */
    fun getUserFeedSources(user: UserSession): List<FeedSource> {
        return user.sections
            .filterNot { it.isHidden }
            .mapNotNull { it.fromSection() }
    }
}
