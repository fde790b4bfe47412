/*
 * Fills a lazy list with the tuning controls: a ranking selector row first, then up to two filter
 * sections built from the same source list. It is passed as a LazyListScope function. It keeps
 * only default source types and splits them by filter type. Inclusive sources get a select handler
 * and exclusive ones a toggle handler, and both report changes through onSourceChanged.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.lazy.LazyListScope
import ranking.BoardRanking
import app.customfeed.ui.FilterType
import ui.defaultSourceTypes
import ui.filterSection

internal class FilterListContent(
    private val items: List<FilterSource>,
    private val presenter: CustomFeedPresenter,
    private val boardRanking: BoardRanking,
    private val onSourceChanged: (FeedSource) -> Unit
) : Function1<LazyListScope, Unit> {

    override operator fun invoke(lazyListScope: LazyListScope) {
        // The fixed key keeps this row's identity stable when the list content is rebuilt.
        lazyListScope.item(
            key = "rankingSelectionItem",
            content = {
                CustomFeedRankingTuneSelection(
                    presenter = presenter,
                    boardRanking = boardRanking
                )
            }
        )

        // Only sources whose type is listed by default are shown
        val feedSources = items.filter {
            it.filter == FilterType.Inclusive && defaultSourceTypes.contains(it.sourceType)
        }
        // An empty group adds nothing to the list.
        if (feedSources.isNotEmpty()) {
            lazyListScope.filterSection(
                "Show me content with:",
                feedSources,
                false,
                true,
                0,
                null,
                FilterSourceSelectHandler(
                    onSourceChanged = onSourceChanged
                )
            )
        }

        // Same default-type rule as above, but for exclusive sources; a source whose type is not
        // in defaultSourceTypes appears in neither group.
        val otherfeedSources = items.filter {
            it.filter == FilterType.Exclusive && defaultSourceTypes.contains(it.sourceType)
        }
        if (otherfeedSources.isNotEmpty()) {
            // Uses a toggle handler here, unlike the select handler for the inclusive group, while
            // reporting through the same onSourceChanged callback.
            lazyListScope.filterSection(
                "Don't show me content with:",
                otherfeedSources,
                false,
                true,
                0,
                null,
                FilterSourceToggleHandler(
                    onSourceChanged = onSourceChanged
                )
            )
        }
    }
}
