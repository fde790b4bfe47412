/*
 * Drives a step-by-step custom feed builder, where `screen` selects the landing step (title,
 * description and ranking), the sources step or the filters step. Search text passes through a 750
 * ms debounce into querySources, which fills recommendedSources and, depending on the current
 * step, moves feedState or filterState between loading, result and error states. Picked sources
 * and filters are held in flows, and after each change the shown lists are re-marked or
 * re-filtered against them. Refresh either creates a new board or, once initializeFeedEditing has
 * bound existing board data, updates that board; either path can set feedFinished on the landing
 * state.
 */
package com.flipboard.customFeed

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiResult
import board.BoardSourceType
import com.flipboard.networking.flap.data.BoardRanking2
import com.flipboard.data.models.ValidSectionLink
import app.customfeed.ui.BoardRepository
import app.customfeed.ui.ExpandableSection
import app.customfeed.ui.FeedBoardData
import app.customfeed.ui.FeedSetupStep
import app.customfeed.ui.FilterType
import app.customfeed.ui.LandingPageUiState
import app.customfeed.ui.SourcesRepository
import app.customfeed.ui.filterItems
import app.customfeed.ui.toFilterItem
import app.customfeed.ui.updateFilterSelection
import app.customfeed.ui.updateSourceSelection
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.BoardCreatedEvent
import flipboard.service.BoardUpdatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.FeedRefresher.refreshSection
import flipboard.service.Section
import flipboard.service.SocialService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import listutil.hasSameItems

/**
 * The two user lambdas are each called once, while the instance is being constructed, and the
 * image URL lambda always receives the literal "flipboard".
 */
class CustomFeedViewModel(
    private val boardRepository: BoardRepository,
    private val sourcesRepository: SourcesRepository,
    private val webdomainRepository: WebdomainRepository,
    private val getCurrentUserImageUrl: (String) -> String,
    private val getCurrentUserDisplayName: () -> String,
) : ViewModel() {

    /**
     * Set only by a successful initializeFeedEditing. When it is non-null the builder is editing
     * an existing board: onRefreshClicked calls updateFeed instead of createFeed, and hasChanges
     * compares against it.
     */
    private var feedBoardData: FeedBoardData? = null
    /**
     * querySources and resetSearch branch on this step, so the step must be set before search
     * results arrive, or they land in the wrong state or are dropped by the else branches.
     */
    private val screen = mutableStateOf(FeedSetupStep.Landing)

    private val _landingState = MutableStateFlow(LandingPageUiState())
    val landingStateFlow: StateFlow<LandingPageUiState> = _landingState
    /**
     * Holds the sources the user picked, in the order they were picked. Their remote ids feed
     * createBoard and the filter recommendation request, and hasChanges compares this list with
     * the bound board.
     */
    private val _selectedSources = MutableStateFlow<List<FeedSource>>(listOf())
    val selectedSources: StateFlow<List<FeedSource>> = _selectedSources

    // feed details and current user info for landing screen
    private val title = mutableStateOf("")
    private val description = mutableStateOf("")
    private val ranking = mutableStateOf(BoardRanking2.personalized)
    private val currentUserDisplayName = getCurrentUserDisplayName()
    private val currentUserImageUrl = getCurrentUserImageUrl("flipboard")

    // UI state for add sources screen
    private val feedState = MutableStateFlow<FeedState2>(FeedState2.Loading)
    val feedStateFlow: StateFlow<FeedState2> = feedState
    /**
     * The variant marks the phase of the filter step: Default while loading, Inclusive after
     * search results, Exclusive at rest, Message on error. Each transition copies the previous
     * `filter` field, so the chosen FilterType survives them.
     */
    private val filterState = MutableStateFlow<FeedFilter>(FeedFilter.ExclusiveFilter(FilterType.Inclusive))
    private val filterFlow: StateFlow<FeedFilter> = filterState
    private val searchQuery = MutableStateFlow("")
    val searchQueryFlow: StateFlow<String> = searchQuery
    private val isFirstRun = mutableStateOf(true)

    private val _sectionSources = MutableStateFlow<List<FeedSource>>(listOf())
    val sectionSources: StateFlow<List<FeedSource>> = _sectionSources
    private val _fetchedSources = MutableStateFlow<List<FeedSource>>(listOf())
    private val fetchedSources: StateFlow<List<FeedSource>> = _fetchedSources
    private val _searchSources = MutableStateFlow<List<FeedSource>>(listOf())
    val searchSources: StateFlow<List<FeedSource>> = _searchSources
    private val _recommendedSources = MutableStateFlow<List<FeedSource>>(listOf())
    val recommendedSources: StateFlow<List<FeedSource>> = _recommendedSources
    /**
     * Kept sorted by title, because addFilter and removeFilter re-sort after every change.
     */
    private val _filters = MutableStateFlow<List<FilteredFeedSource>>(emptyList())
    val filters: StateFlow<List<FilteredFeedSource>> = _filters

    // listen for search input and load the current user's section sources
    init {
        // Starts the debounced collector before any search text can arrive.
        searchSourcesHandler()
        // Loads the user's section sources off the main thread. Until then sectionSources is
        // empty, and the sources step shows as loading; then it shows them as suggestions.
        viewModelScope.launch(Dispatchers.IO) {
            _sectionSources.value = sourcesRepository.getUserFeedSources(FlipboardManager.instance.currentUser)
            // Set only after the sources have loaded, which moves the sources step out of Loading.
            feedState.value = FeedState2.Empty
        }
    }

    /**
     * Marks each item against the current filter list for the given type. The returned list
     * replaces the caller's list.
     */
    private fun filterSources(list: List<FeedSource>, filter: FilterType): List<FeedSource> {
        val filters: List<FilteredFeedSource> = _filters.value
        return updateFilterSelection(list, filter, filters)
    }

    /**
     * Called after each filter add or remove, so both lists reflect the new membership. It uses
     * the FilterType currently held in filterState.
     */
    private fun applyFilterToLists() {
        val filter = filterState.value.filter
        _recommendedSources.value = filterSources(_recommendedSources.value, filter)
        _searchSources.value = filterSources(_searchSources.value, filter)
    }

    // synch source selections across active lists
    private fun markSelections() {
        // Reads the selection once, then marks it on the section, fetched and recommended lists.
        val selecteds = _selectedSources.value
        updateSourceSelection(_sectionSources.value, selecteds)
        updateSourceSelection(_fetchedSources.value, selecteds)
        updateSourceSelection(_recommendedSources.value, selecteds)
    }

    /**
     * If getTitle yields null, compareValues orders that item before any titled one.
     */
    private class TitleOrder : Comparator<FilteredFeedSource> {
        override fun compare(item1: FilteredFeedSource, item2: FilteredFeedSource) = compareValues(item1.getTitle(), item2.getTitle())
    }

    /**
     * Sets the filter step to Default (loading), then requests recommendations for the type,
     * passing the selected source ids. On success it appends the domains from a request for 10,
     * each wrapped as a Domain source. For example, 5 recommended sources plus 10 domains give 15
     * items, which are then filtered.
     */
    private fun updateRecommendedFilterSources(filter: FilterType) {
        viewModelScope.launch(Dispatchers.IO) {
            filterState.value = FeedFilter.DefaultFilter(filter)
            val sourceIds = _selectedSources.value.map { it.getRemoteId() }
            val response = sourcesRepository.getRecommendedFilterSources(filter, sourceIds)
            if (response is ApiResult.Error) {
                // On error the search list is cleared instead of keeping stale results.
                _searchSources.value = emptyList()
            } else if (response is ApiResult.Success) {
                val defaultDomains = webdomainRepository.getDomainRecommendations(10)
                val domainSources = defaultDomains.map {
                    FeedSource(
                        remoteId = FeedSource.makeTopicId(it),
                        title = it,
                        imageUrl = null,
                        sourceType = SourceType.Domain
                    )
                }
                _searchSources.value = filterSources(response.value + domainSources, filter)
            }
            // Runs after either branch, and also when the response is neither variant, so the step
            // never stays in its loading phase.
            filterState.value = FeedFilter.ExclusiveFilter(filter)
        }
    }

    /**
     * Routes by the flag, using the filter type carried by the item itself.
     */
    fun toggleFilter(filterSource: FilteredFeedSource, isAdding: Boolean) {
        if (isAdding) {
            addFilter(filterSource.filterType, filterSource)
        } else {
            removeFilter(filterSource.filterType, filterSource)
        }
    }

    private fun createFeed() {
        viewModelScope.launch(Dispatchers.IO) {
            // The board is created from remote ids only, while the filters are passed as a copied
            // list.
            val sourceIds = _selectedSources.value.map { it.getRemoteId() }
            val createResponse = boardRepository.createBoard(
                title = title.value,
                description = description.value,
                ranking = ranking.value,
                selectedSources = sourceIds,
                selectedFilters = _filters.value.toList()
            )
            // Only a successful create posts BoardCreatedEvent and finishes the flow. On error,
            // showLoading is cleared.
            if (createResponse is ApiResult.Success) {
                val board = createResponse.value
                SocialService.scopeEvents.post(
                    BoardCreatedEvent(
                        FlipboardManager.instance.currentUser,
                        board.id
                    )
                )
                // feedFinished is set only after the event is posted.
                _landingState.value = _landingState.value.copy(feedFinished = true)
            } else {
                _landingState.value = _landingState.value.copy(showLoading = false)
            }
        }
    }

    /**
     * remove drops the first element equal to the newly built item. If nothing matches, the list
     * is unchanged but is still re-sorted and re-applied.
     */
    fun removeFilter(filterType: FilterType, feedSource: FeedSource) {
        val filterList: MutableList<FilteredFeedSource> = _filters.value.toMutableList()
        val filter = feedSource.toFilterItem(filterType)
        filterList.remove(filter)
        _filters.value = filterList.sortedWith(TitleOrder())
        applyFilterToLists()
    }

    /**
     * Nothing prevents duplicates: adding the same source and type twice stores two entries.
     */
    fun addFilter(filterType: FilterType, feedSource: FeedSource) {
        val filterList: MutableList<FilteredFeedSource> = _filters.value.toMutableList()
        val filter = feedSource.toFilterItem(filterType)
        filter.selected = true
        filterList += filter
        _filters.value = filterList.sortedWith(TitleOrder())
        applyFilterToLists()
    }

    /**
     * Enters the step's loading phase, runs the search, then routes the result by the step. Steps
     * other than AddSources and AddFilters ignore both the loading phase and the response.
     */
    private suspend fun querySources(searchQueryText: String) {
        when (screen.value) {
            // emit on a MutableStateFlow does not suspend here and acts like assigning value.
            FeedSetupStep.AddSources -> feedState.emit(FeedState2.Loading)
            FeedSetupStep.AddFilters -> filterState.value = FeedFilter.DefaultFilter(filterState.value.filter)
            else -> { }
        }
        val searchResponse = sourcesRepository.getRemoteFeedSources(searchQueryText)

        when (searchResponse) {
            is ApiResult.Error -> {
                when (screen.value) {
                    FeedSetupStep.AddSources -> feedState.emit(FeedState2.Error("There was an issue retrieving the source list"))
                    FeedSetupStep.AddFilters -> filterState.emit(
                        FeedFilter.MessageFilter(
                            "There was an issue retrieving the source list",
                            filterState.value.filter
                        )
                    )
                    else -> {}
                }
            }
            is ApiResult.Success -> {
                when (screen.value) {
                    FeedSetupStep.AddFilters -> {
                        // Domain suggestions come from the query text, requesting 10, rather than
                        // from the search response.
                        val defaultDomains = webdomainRepository.getClosestDomains(searchQueryText, 10)
                        val domainSources = defaultDomains.map {
                            FeedSource(
                                remoteId = FeedSource.makeTopicId(it),
                                title = it,
                                imageUrl = null,
                                sourceType = SourceType.Domain
                            )
                        }
                        // Per response the order is RSS, domains, magazines. domainSources is
                        // included only with the first element of searchResponse.value.
                        val list = searchResponse.value.flatMapIndexed { index, response ->
                            response.rssFeedSources +
                                    (if (index == 0) domainSources else emptyList()) +
                                    response.magazineSources
                        }

                        // The merged list is filtered with the current type, then the step moves
                        // to Inclusive to show the results.
                        _recommendedSources.value = filterSources(list, filterState.value.filter)
                        filterState.value = FeedFilter.InclusiveFilter(filterState.value.filter)
                    }
                    FeedSetupStep.AddSources -> {
                        // Each response contributes its RSS, topic, magazine and profile sources
                        // in that order. The flattened list is then marked against the selection,
                        // so sources that are already picked show as selected.
                        _recommendedSources.value = searchResponse.value.flatMap { response ->
                                response.rssFeedSources +
                                        response.topicSources +
                                        response.magazineSources +
                                        response.profileSources
                            }.let { updateSourceSelection(it, _selectedSources.value) }
                        feedState.value = FeedState2.Success
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Presence is checked by equality. The source object is flagged selected before it is
     * appended, and markSelections then propagates the flag to the other lists.
     */
    fun selectSource(feedSource: FeedSource) {
        if (!_selectedSources.value.contains(feedSource)) {
            val selectedSources = _selectedSources.value
            feedSource.selected = true
            _selectedSources.value = selectedSources + feedSource
            markSelections()
        }
    }

    /**
     * debounce emits a query only after 750 ms without a new value. Typing "new" and then "news"
     * within that window issues one search, for "news". Blank values are skipped because
     * resetSearch handles clearing. A StateFlow also never re-emits an unchanged value.
     */
    private fun searchSourcesHandler() {
        viewModelScope.launch(Dispatchers.IO) {
            searchQuery
                .debounce(750L)
                .collect { query ->
                    if (!query.isBlank()) {
                        querySources(query)
                    }
                }
        }
    }

    /**
     * Setting the query to "" still reaches the collector, but the collector skips it as blank, so
     * no request is made.
     */
    fun resetSearch() {
        searchQuery.value = ""
        _recommendedSources.value = listOf()
        when (screen.value) {
            FeedSetupStep.AddSources -> feedState.value = FeedState2.Empty
            FeedSetupStep.AddFilters -> filterState.value = FeedFilter.ExclusiveFilter(
                filterState.value.filter
            )
            else -> { }
        }
    }

    /**
     * Exposes the filter step state. Callers read the phase from the variant and the type from
     * `filter`.
     */
    fun getAllSources(): StateFlow<FeedFilter> {
        return filterFlow
    }

    fun getScreen(): FeedSetupStep = screen.value

    /**
     * Returns the value computed once from getCurrentUserImageUrl at construction.
     */
    fun getRssUrl(): String = currentUserImageUrl

    fun getUserName(): String = currentUserDisplayName

    fun getDescription(): String = description.value

    fun getRanking(): BoardRanking2 = ranking.value

    fun getTitle(): String = title.value

    /**
     * The step is set first, so results of the asynchronous request are handled as filter-step
     * results.
     */
    fun onFilterTypeSelected(filter: FilterType) {
        onFilterScreenSelected(FeedSetupStep.AddFilters)
        updateRecommendedFilterSources(filter)
    }

    /**
     * Returns false when no board is bound. Description is not part of the comparison. Sources and
     * filters are compared with hasSameItems rather than by list equality.
     */
    fun hasChanges(): Boolean {
        val fbd = feedBoardData ?: return false

        // did anything change
        return fbd.boardResult.title != title.value || fbd.boardResult.ranking != ranking.value
                || !hasSameItems(fbd.feedSources, _selectedSources.value)
                || !hasSameItems(fbd.boardResult.filterItems, _filters.value)
    }

    fun setScreen(value: FeedSetupStep) {
        screen.value = value
    }

    fun setTitle(value: String) {
        title.value = value
    }

    fun setDescription(value: String) {
        description.value = value
    }

    fun setRanking(value: BoardRanking2) {
        ranking.value = value
    }

    fun clearScreen() {
        feedState.value = FeedState2.Empty
    }

    /**
     * Returns silently when the section has no boardId. The landing state is marked complete
     * immediately, before the board fetch finishes.
     */
    fun initializeFeedEditing(section: Section) {
        val feedId = section.boardId ?: return

        _landingState.value = LandingPageUiState(
            titleComplete = true,
            hasSources = true,
            showLoading = false,
            feedFinished = false
        )
        viewModelScope.launch(Dispatchers.IO) {
            // set meta data on feed
            setTitle(section.title ?: "")

            // fetch the board
            val result = boardRepository.getBoard(feedId)
            when (result) {
                is ApiResult.Error -> {
                    feedState.emit(FeedState2.Error("There was an issue retrieving the source list"))
                }
                is ApiResult.Success -> {
                    val data = result.value

                    // Only items of kind `source` become selected sources. Other kinds are left
                    // out here, and the filters are taken from filterItems.
                    val selectedSources: List<FeedSource> = data.items
                        .filter { it.kind == BoardSourceType.source }.map { it.fromTopic() }
                    // Binding happens only on success, so after a failed fetch the builder stays
                    // in create mode.
                    feedBoardData = FeedBoardData(data, section, selectedSources)

                    setDescription(data.description ?: "")
                    setRanking(data.ranking)

                    _selectedSources.value = selectedSources
                    _filters.value = data.filterItems
                }
                else -> {}
            }
        }
    }

    fun isFeedBound(): Boolean = feedBoardData != null

    /**
     * titleComplete is recalculated only when the new title is blank. A non-blank title leaves it
     * unchanged until onTitleCompleted runs.
     */
    fun onTitleChanged(newTitle: String) {
        setTitle(newTitle)
        if (newTitle.isBlank()) {
            _landingState.value = _landingState.value.copy(
                titleComplete = !title.value.isBlank()
            )
        }
    }

    fun onTitleCompleted() {
        _landingState.value = _landingState.value.copy(
            titleComplete = !title.value.isBlank()
        )
    }

    /**
     * Writes the nested state of whatever FeedState2 value is current, without replacing feedState
     * itself.
     */
    fun onAddRssFeedSelected(rssFeedUrl: String) {
        viewModelScope.launch(Dispatchers.IO) {
            feedState.value.state.value = FeedState.Loading
            val result = sourcesRepository.addRssFeedSource(rssFeedUrl)

            if (result is ApiResult.Success) {
                feedState.value.state.value = FeedState.InitialDisplay
                // On success the new feed is selected through selectSource, so it is deduplicated
                // and marked like any picked source.
                selectSource(result.value.fromRssFeed())
            } else {
                val message = (result as? ApiResult.Error)?.message
                // Uses the error's own message when there is one. Otherwise it falls back to the
                // generic text.
                feedState.value.state.value = FeedState.ErrorState(
                    message
                        ?: "Error adding RSS feed, check that the link is valid."
                )

            }
        }


    }

    fun onFilterScreenSelected(screen: FeedSetupStep) {
        setScreen(screen)
    }

    fun onBackClicked() {
        setScreen(FeedSetupStep.Landing)
    }

    /**
     * Shows loading first. createFeed clears it on failure, while success ends with feedFinished.
     */
    fun onRefreshClicked() {
        _landingState.value = _landingState.value.copy(showLoading = true)
        if (isFeedBound()) {
            updateFeed()
        } else {
            createFeed()
        }
    }

    /**
     * hasSources is recomputed from the selection each time the user returns to the landing step.
     */
    fun onContinueClicked() {
        _landingState.value = _landingState.value.copy(
            hasSources = _selectedSources.value.isNotEmpty()
        )
        setScreen(FeedSetupStep.Landing)
    }

    fun onSearchTextChanged(newValue: String) {
        if (!newValue.isBlank()) {
            searchQuery.value = newValue
        } else {
            resetSearch()
        }
    }

    fun onRankingSelected(ranking: BoardRanking2) {
        setRanking(ranking)
    }

    /**
     * Opens the source through the section link handler, tagged with "custom_feed_builder" as the
     * second argument.
     */
    fun onRecommendedSourceClicked(context: Context, feedSource: FeedSource) {
        // The source type name is used as the link type.
        val validLink = ValidSectionLink(
            feedSource.getRemoteId(),
            feedSource.getSourceType().name
        )
        SectionLinkHandler.create(validLink).open(context, "custom_feed_builder")
    }

    /**
     * Selecting the section that is already expanded collapses it back to Default, and any other
     * section replaces it.
     */
    fun onExpandableSectionSelected(selectedSection: ExpandableSection) {
        _landingState.value = _landingState.value.copy(
            expandableSectionState = if (_landingState.value.expandableSectionState != selectedSection) {
                selectedSection
            } else {
                ExpandableSection.Default
            }
        )
    }

    /**
     * Removal is by equality and drops only the first match. hasSources is only cleared here,
     * while onContinueClicked sets it again.
     */
    fun onSourceRemoved(feedSource: FeedSource) {
        val selected = _selectedSources.value.toMutableList()
        selected.remove(feedSource)
        _selectedSources.value = selected
        markSelections()

        if (_selectedSources.value.isEmpty()) {
            _landingState.value = _landingState.value.copy(
                hasSources = false
            )
        }
    }

    /**
     * Does nothing unless a board is bound. It updates the board with the current fields, posts
     * BoardUpdatedEvent for the bound section, refreshes that section, and then marks the flow
     * finished.
     */
    fun updateFeed() {
        viewModelScope.launch(Dispatchers.IO) {
            val fbd = feedBoardData ?: return@launch

            // update data
            boardRepository.updateBoard(
                fbd,
                title = title.value,
                description = description.value,
                ranking = ranking.value,
                selectedSources = _selectedSources.value,
                selectedFilters = _filters.value
            )

            SocialService.scopeEvents.post(
                BoardUpdatedEvent(
                    FlipboardManager.instance.currentUser,
                    fbd.section
                )
            )
            refreshSection(fbd.section, true, false)
            _landingState.value = _landingState.value.copy(feedFinished = true)
        }
    }



}
