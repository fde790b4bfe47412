/*
 * Builds the search results inside a LazyColumn scope by splitting the results by source type into
 * Topics, RSS Feeds, Magazines and Profiles sections, in that order. Each section reads its
 * expanded flag from its own MutableState and gets a matching toggle object that flips that state.
 * Outside the Success state a section appears only when it has at least one match.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance

class SearchResultsLazyColumn(
    private val state: FeedState2,
    private val items: List<FeedSource>,
    private val onSourceToggle: (FeedSource, Boolean) -> Unit,
    private val topicsSelected: MutableState<Boolean>,
    private val rssSelected: MutableState<Boolean>,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val magazinesSelected: MutableState<Boolean>,
    private val profilesSelected: MutableState<Boolean>
) : (androidx.compose.foundation.lazy.LazyListScope) -> kotlin.Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        // In the success state every section is shown, even when it has no results
        val isSuccess = state is FeedState2.Success
        // Each filter keeps the order the results arrive in.
        val topics = items.filter { it.sourceType == SourceType.Topic }
        if (isSuccess || topics.isNotEmpty()) {
            sourceSection(lazyColumn, "Topics", topics, true, topicsSelected.value, 0, 0, ToggleFirstSourceGroup(topicsSelected), "No topics in search results", onSourceToggle, 48, null)
        }
        val rssFeeds = items.filter { it.sourceType == SourceType.RssFeed }
        if (isSuccess || rssFeeds.isNotEmpty()) {
            // Unlike the other sections, RSS Feeds passes no empty-results message and uses 5 and
            // 32 where the others use 0 and 48.
            sourceSection(lazyColumn, "RSS Feeds", rssFeeds, true, rssSelected.value, 5, 0, ToggleSecondSourceGroup(rssSelected), null, onSourceToggle, 32, null)
            if (isSuccess) {
                // The footer with the search field is added only in Success, under a fixed key, so
                // it shows even when no RSS feeds matched.
                lazyColumn.item(key = "add_rss_feed_footer", contentType = null, content = composableLambdaInstance(-423080319, true, AddSourcesSearchField(state, query, onQueryChange)))
            }
        }
        val magazines = items.filter { it.sourceType == SourceType.Magazine }
        if (isSuccess || magazines.isNotEmpty()) {
            magazineSection(lazyColumn, "Magazines", magazines, true, magazinesSelected.value, 0, 0, ToggleThirdSourceGroup(magazinesSelected), "No magazines in search results", onSourceToggle, 48, null)
        }
        val profiles = items.filter { it.sourceType == SourceType.Profile }
        if (isSuccess || profiles.isNotEmpty()) {
            sourceSection(lazyColumn, "Profiles", profiles, true, profilesSelected.value, 0, 0, ToggleFourthSourceGroup(profilesSelected), "No profiles in search results", onSourceToggle, 48, null)
        }
    }
}
