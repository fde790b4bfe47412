/*
 * Two public entry points set the selected flag on feed sources. The filter path keeps only the
 * selections of the current filter type and matches them by remote id. The source path matches
 * against the selected sources with ==. Both change the passed FeedSource objects in place and
 * return those same instances in input order, so callers holding the input list see the new flags
 * too.
 */
package app.customfeed.ui

import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.FilteredFeedSource

fun updateFilterSelection(
    feedSources: List<FeedSource>,
    currentFilterType: FilterType,
    selectedFeedSources: List<FilteredFeedSource>
): List<FeedSource> {
    return markFilterSelection(feedSources, currentFilterType, selectedFeedSources)
}

fun updateSourceSelection(
    feedSources: List<FeedSource>,
    selectedFeedSources: List<FeedSource>
): List<FeedSource> {
    return markSourceSelection(feedSources, selectedFeedSources)
}

// Marks each source as selected when a selected source of the current filter type matches it
private fun markFilterSelection(
    feedSources: List<FeedSource>,
    currentFilterType: FilterType,
    selectedFeedSources: List<FilteredFeedSource>
): List<FeedSource> {
    // Filtering first means a selection saved under another filter type never marks a source, even
    // when its remote id matches.
    val filteredFeedSources = selectedFeedSources.filter { source ->
        source.filterType == currentFilterType
    }
    return feedSources.map { feedSource ->
        val selected = filteredFeedSources.firstOrNull { filteredFeedSource ->
            feedSource.matchesRemoteId(filteredFeedSource.getRemoteId())
        } != null
        // Every source is assigned, not only matches, so a flag left true by an earlier call is
        // reset to false.
        feedSource.selected = selected
        feedSource
    }
}

// Marks each source as selected when it is contained in the selected sources
private fun markSourceSelection(
    feedSources: List<FeedSource>,
    selectedFeedSources: List<FeedSource>
): List<FeedSource> {
    return feedSources.map { feedSource ->
        val selected = selectedFeedSources.firstOrNull { feedSource == it } != null
        feedSource.selected = selected
        feedSource
    }
}
