/*
 * Drives a feed-tuning screen where filters built from one feed item (topics, a publisher domain
 * or an author profile) can be added to a board. loadBoard fetches the board on the IO dispatcher,
 * keeps it as selection, seeds selectedItems with the board's exclusive filters, then builds
 * candidates and marks those already present. The UI toggles candidates through setFilterEnabled,
 * and onDoneClicked sends the board's filters plus newly selected ones through updateBoard.
 * filterStateFlow moves from loading to results or error, then through update loading to complete
 * or error.
 */
package com.flipboard.customFeed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import app.customfeed.ui.BoardRepository
import app.customfeed.ui.FeedBoardData
import app.customfeed.ui.FilterType
import app.customfeed.ui.filterItems
import board.BoardSourceType
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CustomFeedTuningViewModel(private val boardRepository: BoardRepository) : ViewModel() {
    private val filterState: MutableStateFlow<CustomFeedTuningUiState> = MutableStateFlow(CustomFeedTuningUiState.DataLoading)
    val filterStateFlow: StateFlow<CustomFeedTuningUiState> = filterState
    private val itemsState: MutableStateFlow<List<FilteredFeedSource>> = MutableStateFlow(listOf())
    val itemsFlow: StateFlow<List<FilteredFeedSource>> = itemsState

    /**
     * Null until a board load succeeds; onDoneClicked returns without calling updateBoard while it
     * is null.
     */
    private var selection: FeedBoardData? = null

    /**
     * Exclusive filters the board already has; buildFilterItems uses them to pre-mark candidates
     * and onDoneClicked always resends them.
     */
    private val selectedItems: MutableList<FilteredFeedSource> = mutableListOf()

    fun loadBoard(item: FeedItem, section: Section) {
        loadExistingBoardInfo(feedItem = item, section = section)
    }

    private fun loadExistingBoardInfo(feedItem: FeedItem, section: Section) {
        // Without a board id nothing is fetched, and the state stays DataLoading.
        val boardId = section.boardId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            when (val result = boardRepository.getBoard(boardId)) {
                is ApiResult.Error -> filterState.value = CustomFeedTuningUiState.DataError
                is ApiResult.Success -> {
                    // Only items of kind source count as the board's feed sources; they are sent
                    // back unchanged as selectedSources on update.
                    val sources = result.value.items
                        .filter { it.kind == BoardSourceType.source }
                        .map { it.fromTopic() }
                    selection = FeedBoardData(boardResult = result.value, section = section, feedSources = sources)
                    selectedItems.addAll(result.value.filterItems.filter { it.filterType == FilterType.Exclusive })
                    buildFilterItems(feedItem = feedItem)
                }
            }
        }
    }

    private fun buildFilterItems(feedItem: FeedItem) {
        val items = mutableListOf<FilteredFeedSource>()
        // Every related topic of the item becomes an exclusive topic candidate.
        items.addAll(feedItem.relatedTopics.map {
            FilteredFeedSource(
                it.remoteid,
                it.title,
                null,
                SourceType.Topic,
                FilterType.Exclusive,
                null,
                null
            )
        })

        // A publisher candidate needs a mutable item with a domain that is not in the config's
        // mute-immune list; when that fails, an author candidate is tried instead, so at most one
        // of the two is added.
        val showSinglePublisher = feedItem.canMute &&
                feedItem.sourceDomain != null &&
                feedItem.sourceDomain !in ConfigSettingsLoader.getConfig().muteImmuneDomainList


        if (showSinglePublisher) {
            items.add(
                FilteredFeedSource(
                    FeedSource.makeTopicId(feedItem.sourceDomain),
                    feedItem.sourceDomain,
                    null,
                    SourceType.Domain,
                    FilterType.Exclusive,
                    null,
                    null
                )
            )
        } else {
            val sectionLink = feedItem.authorSectionLink

            val authorProfileAvailable =
                (feedItem.authorDisplayName != null && feedItem.service != null &&
                        (feedItem.authorUsername != null || feedItem.userid != null))

            var displayText: String? = null
            var remoteId: String? = null
            var valid = false


            // The item's own author takes precedence; the section link must pass the same check of
            // display name, service, and username or user id. In the first branch the id used is
            // the item's remoteid.
            if (authorProfileAvailable) {
                displayText = feedItem.authorDisplayName
                remoteId = feedItem.remoteid
                valid = true
            } else if (sectionLink != null) {
                displayText = sectionLink.authorDisplayName
                remoteId = sectionLink.remoteid
                valid =
                    displayText != null && sectionLink.service != null && (sectionLink.authorUsername != null || sectionLink.userID != null)
            }

            if (valid) {
                items.add(
                    FilteredFeedSource(
                        remoteId ?: "Bad remote ID",
                        displayText ?: "Bad display text",
                        null,
                        SourceType.Profile,
                        FilterType.Exclusive,
                        null,
                        null
                    )
                )
            }
        }

        // distinct and the membership test both use FilteredFeedSource equality, so a topic the
        // board already excludes appears once and starts selected. The flag is set on the item
        // objects themselves.
        itemsState.value = items.distinct().map {
            it.selected = it in selectedItems
            it
        }

        // Set after the list is published, so a collector seeing results can read itemsFlow.
        filterState.value = CustomFeedTuningUiState.DataResults
    }

    private fun selectItem(source: FilteredFeedSource) {
        val items = itemsState.value.toMutableList()
        // Matches by remote id rather than equality; only the first match changes, nothing happens
        // if none match, and the shared item object is mutated.
        items.find { it.getRemoteId() == source.getRemoteId() }?.selected = true
        itemsState.value = items
    }

    private fun deselectItem(source: FilteredFeedSource) {
        val items = itemsState.value.toMutableList()
        items.find { it.getRemoteId() == source.getRemoteId() }?.selected = false
        itemsState.value = items
    }

    fun onDoneClicked() {
        viewModelScope.launch(Dispatchers.IO) {
            filterState.value = CustomFeedTuningUiState.UpdateFeedLoading
            val allItems = mutableListOf<FilteredFeedSource>()
            // Existing board filters come first whatever their selected flag; candidates are added
            // only if selected and not already among them.
            allItems.addAll(selectedItems)
            allItems.addAll(
                itemsState.value.filter {
                    it.selected && !selectedItems.contains(it)
                }
            )
            // Nothing to send, so the state goes straight to complete with no network call.
            if (allItems.isEmpty()) {
                filterState.value = CustomFeedTuningUiState.UpdateFeedComplete
                return@launch
            }
            val data = selection ?: return@launch
            val name = data.boardResult.title
            val description = data.boardResult.description
            // Title, description, ranking and sources come unchanged from the loaded board; only
            // the filter list differs.
            val result = boardRepository.updateBoard(
                data = data,
                title = name,
                description = description,
                ranking = data.boardResult.ranking,
                selectedSources = data.feedSources,
                selectedFilters = allItems
            )
            when (result) {
                is ApiResult.Error -> filterState.value = CustomFeedTuningUiState.UpdateFeedError
                is ApiResult.Success -> filterState.value = CustomFeedTuningUiState.UpdateFeedComplete
            }
        }
    }


    fun setFilterEnabled(filterSource: FilteredFeedSource, enabled: Boolean) {
        // Single entry point the UI uses to toggle a candidate.
        if (enabled) selectItem(filterSource) else deselectItem(filterSource)
    }
}
