/*
 * Splits search-result sources by type into Topics, Websites and Profiles sections on a lazy
 * column, in that order. Each section has its own expanded flag, which is read when the section is
 * built and negated by its toggle, so opening one section leaves the others as they are.
 * Selections in all three sections are reported with feedFilter.filter, which is read when a
 * selection happens rather than when the sections are built.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FilterType
import ui.sourceSection
import k0.k1_2
import w.x_2

private class SearchResultsSections(
    private val sources: List<FeedSource>,
    private val topicsExpanded: k1_2<Boolean>,
    private val onSelect: (FilterType, FeedSource, Boolean) -> Unit,
    private val feedFilter: FeedFilter,
    private val domainsExpanded: k1_2<Boolean>,
    private val profilesExpanded: k1_2<Boolean>,
) : Function1<x_2, Unit> {
    override fun invoke(p1: x_2) {
        buildSections(p1)
    }

    fun buildSections(lazyColumn: x_2) {
        // Given two topics and one domain, Topics gets two entries, Websites one and Profiles
        // none, and types other than these three appear in no section.
        val topics = sources.filter { it.sourceType == SourceType.Topic }
        // An empty list is still passed on, along with its emptyMessage.
        sourceSection(
            scope = lazyColumn,
            sectionTitle = "Topics",
            sources = topics,
            showToggle = true,
            expanded = ReadConfigurationJob.readTopicsFlag(topicsExpanded),
            onToggleExpand = { ReadConfigurationJob.writeTopicsFlag(topicsExpanded, !ReadConfigurationJob.readTopicsFlag(topicsExpanded)) },
            emptyMessage = "No topics in search results",
            onSelect = { source, selected -> onSelect(feedFilter.filter, source, selected) },
        )

        val websites = sources.filter { it.sourceType == SourceType.Domain }
        sourceSection(
            scope = lazyColumn,
            sectionTitle = "Websites",
            sources = websites,
            showToggle = true,
            expanded = ReadConfigurationJob.readDomainsFlag(domainsExpanded),
            onToggleExpand = { ReadConfigurationJob.writeDomainsFlag(domainsExpanded, !ReadConfigurationJob.readDomainsFlag(domainsExpanded)) },
            emptyMessage = "No websites in search results",
            onSelect = { source, selected -> onSelect(feedFilter.filter, source, selected) },
        )

        val profiles = sources.filter { it.sourceType == SourceType.Profile }
        // This follows the same pattern as the two sections above, using profilesExpanded.
        sourceSection(
            scope = lazyColumn,
            sectionTitle = "Profiles",
            sources = profiles,
            showToggle = true,
            expanded = ReadConfigurationJob.readProfilesFlag(profilesExpanded),
            onToggleExpand = { ReadConfigurationJob.writeProfilesFlag(profilesExpanded, !ReadConfigurationJob.readProfilesFlag(profilesExpanded)) },
            emptyMessage = "No profiles in search results",
            onSelect = { source, selected -> onSelect(feedFilter.filter, source, selected) },
        )
    }
}
