/*
 * Builds FilteredFeedSource values, each marked inclusive or exclusive, either from a board's
 * filter or from single sources. buildFilterItems resolves each query's ids through the section
 * lookup. filterItems runs it on a BoardResult and gives an empty list when the board has no
 * filter.
 */
package app.customfeed.ui

import com.flipboard.data.models.BoardFilter
import board.BoardResult
import com.flipboard.data.models.FilterOperation
import board.SectionLookupItem
import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.FilteredFeedSource
import com.flipboard.customFeed.SourceType
import com.flipboard.customFeed.fromTopic
import com.flipboard.networking.flap.data.RecommendedFilterItem
import ads.collapseWhitespace

val defaultSourceTypes = listOf(
    SourceType.Topic,
    SourceType.Profile,
    SourceType.Domain
)

fun BoardFilter.buildFilterItems(sectionLookup: List<SectionLookupItem>): List<FilteredFeedSource> {
    // If two lookup items share an id, the later one wins.
    val idMap = sectionLookup.associateBy { it.id }
    val result = mutableListOf<FilteredFeedSource>()
    // Only a top-level AND filter yields items; any other operation returns an empty list.
    if (operation == FilterOperation.AND) {
        // ANY maps to Inclusive and NONE to Exclusive; queries with any other operation add
        // nothing.
        filters?.forEach { query ->
            val filterType: FilterType? = when (query.operation) {
                FilterOperation.ANY -> FilterType.Inclusive
                FilterOperation.NONE -> FilterType.Exclusive
                FilterOperation.AND -> null
                else -> null
            }
            if (filterType != null) {
                // Unknown ids, and items that fromTopic turns into null, are dropped; a null
                // values list adds nothing.
                val sourceList = query.values?.mapNotNull { topicId ->
                    idMap[topicId]?.let {
                        it.fromTopic()?.let { source ->
                            FilteredFeedSource(filterType, source)
                        }
                    }
                }.orEmpty()
                result.addAll(sourceList)
            }
        }
    }
    return result.toList()
}

val BoardResult.filterItems: List<FilteredFeedSource> get() = (filter?.buildFilterItems(sectionLookup).orEmpty())

fun FeedSource.toFilterItem(
    filterType: FilterType
): FilteredFeedSource = FilteredFeedSource(filterType, this)

fun RecommendedFilterItem.recommendedToFilterItem(
    filterType: FilterType,
    feedSourceType: SourceType
): FilteredFeedSource {
    val feedSource = FeedSource(
        key.orEmpty(),
        title
            ?.collapseWhitespace()
            .orEmpty(),
        null,
        feedSourceType
    )
    return FilteredFeedSource(filterType, feedSource)
}
