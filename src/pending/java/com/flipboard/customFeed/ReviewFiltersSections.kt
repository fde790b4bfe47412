/*
 * Adds the filter review content to a lazy column in a fixed order: a keyed ranking option item,
 * then an inclusive section and an exclusive section. Both sections draw on the same
 * filteredSources list, and each keeps only its own filter type within defaultSourceTypes. Each
 * section reads and flips its own expanded flag. Selections and show-more requests go straight out
 * through the constructor callbacks, and invoke only hands its column to buildSections.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FilterType
import ui.defaultSourceTypes
import ui.filterSection
import k0.k1_2
import k0.m_2
import k0.o_2
import w.c_2
import w.w_2
import w.x_2
import ranking.BoardRanking2

private class ReviewFiltersSections(
    private val filteredSources: List<FilteredFeedSource>,
    private val onSelect: (FilteredFeedSource, Boolean) -> Unit,
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking2,
    private val onRankingSelected: (BoardRanking2) -> Unit,
    private val inclusiveFlag: k1_2<Boolean>,
    private val onOptionSelected: (FilterType) -> Unit,
    private val exclusiveFlag: k1_2<Boolean>,
) : Function1<x_2, Unit> {
    override fun invoke(p1: x_2) {
        buildSections(p1)
    }

    /**
     * The order of these three calls sets the display order in the column, so the sorting item
     * always comes before both sections.
     */
    fun buildSections(lazyColumn: x_2) {
        w_2.a(
            lazyColumn,
            "review_sorting_option",
            null,
            r0.c_2.c(
                1016657530,
                true
            ) { item: c_2, m: m_2, i: Int ->
                // Nothing changed: let the composer skip this group
                if ((i and 81) == 16 && m.i()) {
                    m.F()
                } else {
                    // The keyed V call and the closing U call are made only when o_2.K() is true,
                    // and they must stay paired around the ranking option.
                    if (o_2.K()) {
                        o_2.V(
                            1016657530,
                            i,
                            -1,
                            "com.flipboard.customFeed.CustomFeedPresenter.ReviewFiltersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:1111)"
                        )
                    }
                    CustomFeedPresenter.invokeLandingPageRankingOption(
                        presenter,
                        ranking,
                        onRankingSelected,
                        m,
                        512
                    )
                    if (o_2.K()) {
                        o_2.U()
                    }
                }
            },
            2,
            null
        )

        filterSection(
            scope = lazyColumn,
            sectionTitle = "Show me content with:",
            sources = filteredSources.filter {
                // A source whose filter is Inclusive but whose type is outside defaultSourceTypes
                // shows in neither section.
                it.filter == FilterType.Inclusive && it.sourceType in defaultSourceTypes
            },
            showToggle = true,
            expanded = CustomFeedPresenter.readSelectedFlag(inclusiveFlag),
            onToggleExpand = { CustomFeedPresenter.writeSelectedFlag(inclusiveFlag, !CustomFeedPresenter.readSelectedFlag(inclusiveFlag)) },
            onSelect = onSelect,
            onShowMore = { onOptionSelected(FilterType.Inclusive) },
        )

        // This mirrors the inclusive section but reads and writes exclusiveFlag through
        // readExpandedFlag and writeExpandedFlag, so the two sections expand independently.
        filterSection(
            scope = lazyColumn,
            sectionTitle = "Don't show me content with:",
            sources = filteredSources.filter {
                it.filter == FilterType.Exclusive && it.sourceType in defaultSourceTypes
            },
            showToggle = true,
            expanded = CustomFeedPresenter.readExpandedFlag(exclusiveFlag),
            onToggleExpand = { CustomFeedPresenter.writeExpandedFlag(exclusiveFlag, !CustomFeedPresenter.readExpandedFlag(exclusiveFlag)) },
            onSelect = onSelect,
            onShowMore = { onOptionSelected(FilterType.Exclusive) },
        )
    }
}
