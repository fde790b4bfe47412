/*
 * Lays out the given feed sources in a LazyColumn scope as up to four sections, Topics, RSS Feeds,
 * Magazines and Profiles, each holding its matching sources in list order. A section is skipped
 * when it has no sources, so an empty list adds nothing. These sections get no expand state,
 * toggle or empty message, and all pass 176 where the search results pass 48 or 32.
 */
package com.flipboard.customFeed

class SectionsLazyColumn(
    private val items: List<FeedSource>,
    private val onSourceToggle: (FeedSource, Boolean) -> Unit
) : (androidx.compose.foundation.lazy.LazyListScope) -> kotlin.Unit {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
        val topics = items.filter { it.sourceType == SourceType.Topic }
        if (topics.isNotEmpty()) {
            sourceSection(lazyColumn, "Topics", topics, true, false, 0, 0, null, null, onSourceToggle, 176, null)
        }
        val rssFeeds = items.filter { it.sourceType == SourceType.RssFeed }
        if (rssFeeds.isNotEmpty()) {
            sourceSection(lazyColumn, "RSS Feeds", rssFeeds, true, false, 0, 0, null, null, onSourceToggle, 176, null)
        }
        val magazines = items.filter { it.sourceType == SourceType.Magazine }
        if (magazines.isNotEmpty()) {
            magazineSection(lazyColumn, "Magazines", magazines, true, false, 0, 0, null, null, onSourceToggle, 176, null)
        }
        val profiles = items.filter { it.sourceType == SourceType.Profile }
        if (profiles.isNotEmpty()) {
            sourceSection(lazyColumn, "Profiles", profiles, true, false, 0, 0, null, null, onSourceToggle, 176, null)
        }
    }
}
