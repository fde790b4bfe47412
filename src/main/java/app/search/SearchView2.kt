/*
 * Builds and drives a search screen: one inflated root view whose ViewFlipper switches among
 * suggestions, typeahead, a loading view and a tabbed ViewPager of result pages. Debounced text
 * changes trigger autosuggest requests, while Enter, a picked suggestion or a query given to the
 * constructor go through startSearch, which fetches categorised results and passes them to
 * handleSearchResults. That method fills each tab's stored list in resultsAdapter.items and its
 * page adapter, and selecting a tab later loads third-party results, more category results or a
 * story feed on demand. Mutable fields carry state between these asynchronous callbacks, and
 * resetSearchState clears most of them before each new result set. Requests, clicks and tab taps
 * are reported to SearchAnalytics.
 */
package app.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.toValidItem
import flipboard.service.FeatureFlags
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import com.jakewharton.rxbinding4.widget.textChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import items.ValidItem
import prefs.PreferenceKey
import messages.AppLogger as UiUtils
import app.util2.ColorUtils
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.json.JsonHelper
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * When interceptItemClick is non-null, a clicked result is turned into a Section and passed to it
 * instead of being opened, and story results are shown directly on the story tab rather than
 * loaded lazily as a feed.
 */
class SearchView2(
    private val activity: FlipboardActivity,
    searchQuery: String?,
    hideBackButton: Boolean,
    private val interceptItemClick: ((Section) -> Unit)?
) {

    /**
     * Inflated without a parent; the caller gets it from getRootView and attaches it.
     */
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
    /**
     * Each lookup is forced with !!, so construction fails at once if the layout lacks one of
     * these ids.
     */
    private val searchInput: FLSearchEditText = rootView.findViewById(R.id.search_view_input)!!
    private val spinner: ProgressBar = rootView.findViewById(R.id.search_view_spinner)!!
    private val backButton: ImageButton = rootView.findViewById(R.id.search_view_back_button)!!
    private val resultViewFlipper: ViewFlipper = rootView.findViewById(R.id.search_view_result_view_flipper)!!
    /**
     * Both lists route a picked term into startSearch, and the action string they pass becomes the
     * searchType reported to analytics.
     */
    private val suggestionsView = SuggestionsView(activity) { term, action -> startSearch(term, action) }
    private val typeaheadView = TypeaheadView(activity) { term, action -> startSearch(term, action) }
    /**
     * Starts hidden; startSearch shows it and the doFinally of the search request hides it again.
     */
    private val loadingView: View = LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null).apply {
        findViewById<FLBusyView>(R.id.search_result_loading_spinner)!!.indeterminateDrawable.colorFilter =
            ColorUtils.colorFilterForResource(activity, R.color.brand_red)
        visibility = View.GONE
    }

    /**
     * The adapter calls back into this class through these references for see-more taps, item
     * clicks and reaching the end of a list.
     */
    private val resultsAdapter = SearchTabsAdapter(
        activity,
        ::seeMoreSearch,
        ::seeMoreNavigate,
        ::seeMoreSocial,
        ::handleOnItemClicked,
        ::handleOnSocialMoreItemClicked,
        ::reachEndOfList
    )

    private val tabView: View = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
    /**
     * Page 0 always holds the combined results; the other pages are looked up by category name
     * through positionForCategory.
     */
    private val searchResultViewPager: ViewPager = tabView.findViewById<ViewPager>(R.id.search_result_tab_view_pager)!!.apply { adapter = resultsAdapter }

    /**
     * Set by startSearch just before it writes into the input, so the text change this causes does
     * not fire an autosuggest; the next debounced emission clears it again.
     */
    private var suppressTypeahead = false
    /**
     * Holds the subscription to the story section's events made in loadStoryPage; resetSearchState
     * disposes it so an older search's feed stops updating the story page.
     */
    private var typeaheadSubscription: Disposable? = null
    private var currentSection: Section? = null
    /**
     * Remote id of the first story in the current results; loadStoryPage builds a section from it
     * when the story tab is first opened.
     */
    private var firstStoryId: String? = null
    /**
     * Largest item count seen in any category; it is only ever raised with max and is the limit
     * loadMoreIfNeeded checks.
     */
    private var maxCategorySize = 0
    /**
     * Start time of the latest story refresh or load-more, used to compute the load time reported
     * when the fetch ends.
     */
    private var sectionLoadTime = 0L
    /**
     * Last text the typeahead pipeline acted on; startSearch also sets it so a later debounced
     * emission of the same text is skipped.
     */
    private var lastSearchTerm = ""
    private var typedQuery = ""
    private var submittedQuery = ""
    /**
     * Full per-title lists of third-party results, keyed by category title; seeMoreSocial takes
     * each entry at most once.
     */
    private var pendingSocialItems: MutableMap<String, List<SearchListItem>> = linkedMapOf()
    /**
     * Reset by every non-empty startSearch; trackNavigate reports the time since then.
     */
    private var searchStartTime = System.currentTimeMillis()
    /**
     * Lets third-party results load once per search: cleared after a successful load, set again on
     * error and by resetSearchState.
     */
    private var allowThirdPartySearch = true
    /**
     * Lets the story feed load once per search; stays true only if the first fetch failed with no
     * items, so reselecting the tab retries.
     */
    private var firstLoad = true

    init {
        // Tab titles come from the adapter's getPageTitle.
        tabView.findViewById<TabLayout>(R.id.search_result_tab_title_tabs)!!.setupWithViewPager(searchResultViewPager)
        // Fills every page with a LoadingItem before any search has run.
        resetSearchState()

        searchResultViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageScrollStateChanged(state: Int) = Unit
            // Pages load their content lazily when selected, each category with its own loader.
            override fun onPageSelected(position: Int) {
                when (resultsAdapter.categoryAt(position)) {
                    "social" -> loadThirdPartyResults(position)
                    "profile", "magazine", "topic" -> loadMoreIfNeeded(position)
                    "story" -> loadStoryPage(position)
                }

                // The action is "tap_" plus the lowercased page title, for example a page titled
                // "Social" gives "tap_social".
                SearchAnalytics.trackInteract(
                    queryTextOf(), submittedQuery,
                    "tap_${resultsAdapter.getPageTitle(position).toString().lowercase(Locale.getDefault())}"
                )
            }
        })

        spinner.indeterminateDrawable.colorFilter = ColorUtils.colorFilterForResource(activity, R.color.brand_red)
        backButton.setColorFilter(ColorUtils.colorFilterFor(activity.resolveAttrData(R.attr.buttonReducedContrast)))
        // With the back button hidden, only the icon changes and no click listener is set, so
        // tapping it does nothing.
        if (hideBackButton) {
            backButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24px))
        } else {
            backButton.setOnClickListener { activity.finish() }
        }

        UiUtils.showKeyboard(searchInput)

        // The order of addView must match the ViewState indices 0 to 3, since showViewState
        // selects children by index.
        resultViewFlipper.run {
            addView(suggestionsView.getRecyclerView())
            addView(typeaheadView.getRecyclerView())
            addView(loadingView)
            addView(tabView)
            showViewState(ViewState.SUGGESTIONS)
        }

        // Debouncing by 250 ms means only a pause in typing reaches the request logic below.
        searchInput.textChanges()
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOnComputation()
            .flatMap {
                val text = it.toString().trim()

                // This branch consumes the flag set by startSearch and emits nothing.
                if (suppressTypeahead) {
                    suppressTypeahead = false
                    Observable.empty<SectionSearchResponse>()
                } else if (lastSearchTerm != text) {
                    lastSearchTerm = text
                    if (text.isNotEmpty()) {
                        // Stays true unless a response arrives; if the request completes empty or
                        // fails, doFinally reports zero results and still switches to the
                        // typeahead view.
                        var needUpdateTypeaheadResults = true
                        spinner.visibility = View.VISIBLE
                        FlipboardManager.instance.apiClient.searchSections(text, "autosuggest")
                            .observeOnComputation()
                            .doOnNext {
                                SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.ResultsLoaded(it.searchResultItems, text))
                                showViewState(ViewState.TYPEAHEAD)
                                needUpdateTypeaheadResults = false
                            }
                            .doFinally {
                                if (needUpdateTypeaheadResults) {
                                    //when we don't update typeahead results, we're essentially sending zero results to SearchAnalytics
                                    SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.ResultsLoaded(emptyList(), text))
                                    showViewState(ViewState.TYPEAHEAD)
                                }
                                spinner.visibility = View.GONE
                            }
                            .onErrorResumeNext { Observable.empty<SectionSearchResponse>() }
                    } else {
                        // Clearing the input returns to the suggestions list.
                        showViewState(ViewState.SUGGESTIONS)
                        Observable.empty<SectionSearchResponse>()
                    }
                } else {
                    Observable.empty<SectionSearchResponse>()
                }
            }
            .subscribe(LoggingDisposableObserver())

        // Only ACTION_DOWN of Enter starts a search, so one key press gives one search; returning
        // false leaves the event unconsumed.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                startSearch(searchInput.text.toString().trim(), "main_search")
            }
            false
        }

        SearchAnalytics.trackEnterBar()

        // A non-empty query passed in is searched at once, trimmed.
        if (!searchQuery.isNullOrEmpty()) {
            submittedQuery = searchQuery
            startSearch(searchQuery.trim(), "main_search")
        }
    }

    fun getRootView(): View {
        return rootView
    }

    /**
     * Turns the categorised response into page contents, selects a tab and reports the result
     * count.
     */
    private fun handleSearchResults(
        query: String,
        searchId: String,
        loadTimeMs: Long,
        searchType: String,
        response: List<SearchResultCategory>?,
    ) {
        val searchData = response

        // A query with "@" opens the profile tab, otherwise one with "#" opens the topic tab; for
        // "@news #x" the "@" check wins.
        if (query.contains("@")) {
            searchResultViewPager.setCurrentItem(resultsAdapter.positionForCategory("profile"), true)
        } else if (query.contains("#")) {
            searchResultViewPager.setCurrentItem(resultsAdapter.positionForCategory("topic"), true)
        } else {
            searchResultViewPager.setCurrentItem(0, true)
        }

        // Scroll every result page back to the top
        for (index in 0 until searchResultViewPager.childCount) {
            val recyclerView = searchResultViewPager.getChildAt(index) as RecyclerView
            recyclerView.scrollToPosition(0)
        }

        // Clears the previous search's pages, story state and subscription before filling new
        // results.
        resetSearchState()

        var allResultsCount = 0
        var topResultAdded = false

        if (searchData?.isNotEmpty() == true) {
            val allResults = mutableListOf<SearchListItem>()

            // When the feature flag disables story search, story categories are dropped before any
            // page is built.
            val hideStories = !FeatureFlags.get().enableStorySearch

            val filteredResponse = if (hideStories) {
                searchData.filter { it.category != "story" }
            } else {
                searchData
            }

            var topResult: SearchResultItem? = null

            // The first item of a top_result category is held in topResult and inserted at the
            // front of the first later category whose name equals SearchAnalytics.typeNames for
            // its feed type; the top_result category's own items are still built as usual.
            for (category in filteredResponse) {
                if (category.category == "top_result") {
                    topResult = category.searchResultItems.firstOrNull()
                    topResultAdded = true
                }

                val items = buildCategoryItems(category)
                topResult?.let {
                    if (SearchAnalytics.typeNames[it.feedType] == category.category) {
                        items.add(0, createResultItem(it))
                        topResult = null
                    }
                }
                if (items.isNotEmpty()) {
                    maxCategorySize = Math.max(maxCategorySize, items.size)
                    val position = resultsAdapter.positionForCategory(category.category)

                    // Position -1 means no tab exists for the category; then the category lives
                    // only on page 0 with a MoreResultsItem, while a category with a tab gets a
                    // CategoryItem that leads to that tab.
                    val isWebResults = (position != -1)

                    allResults.add(SectionHeaderItem(category.categoryTitle, false))
                    allResults.addAll(items)
                    allResultsCount += items.size

                    if (category.moreResult != null) {
                        allResults.add(if (isWebResults) CategoryItem(category.category, category.categoryTitle) else MoreResultsItem(category.category, category.categoryTitle, category.moreResult, false))
                        allResultsCount++
                    }

                    // Without an interceptor, story results are not copied to the story tab; only
                    // the first id is kept so loadStoryPage fetches the feed. The MoreResultsItem
                    // is appended after items was copied into allResults, so page 0 does not get
                    // it twice.
                    if (isWebResults) {
                        if (interceptItemClick == null && category.category == SearchResultItem.FEED_TYPE_STORY) {
                            firstStoryId = category.searchResultItems[0].remoteid.toString()
                        } else {
                            if (category.moreResult != null) {
                                items.add(MoreResultsItem(category.category, category.categoryTitle, category.moreResult, false))
                            }
                            setPageItems(position, items)
                        }
                    }
                }
            }

            // A top result whose category never appeared in the response is shown alone on its
            // category's tab, if that tab exists.
            topResult?.let {
                val category = SearchAnalytics.typeNames[it.feedType]
                if (category != null) {
                    val position = resultsAdapter.positionForCategory(category)
                    if (position != -1) {
                        setPageItems(position, listOf(createResultItem(it)))
                    }
                }
            }

            setPageItems(0, allResults)
        }

        // Runs even when the response was null or empty, leaving every page on its LoadingItem.
        resultsAdapter.notifyDataSetChanged()

        // The top-result argument is 1 when a top_result category was present, else 0.
        SearchAnalytics.trackReceive(
            query, searchId, allResultsCount, "initial_search", if (topResultAdded) 1 else 0,
            searchType, loadTimeMs, 1
        )
    }

    /**
     * Entries with a null or empty title are dropped; each remaining one becomes a list item
     * through createResultItem.
     */
    private fun buildCategoryItems(category: SearchResultCategory): MutableList<SearchListItem> {
        val items = mutableListOf<SearchListItem>()
        items.addAll(category.searchResultItems.filter { it?.title?.isNotEmpty() == true }.map { createResultItem(it) })
        return items
    }

    private fun queryTextOf(): String = searchInput.text.toString()

    private fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // Without an interceptor, a keyword-search item only switches to the story tab and reports
        // nothing.
        if (interceptItemClick == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            searchResultViewPager.setCurrentItem(resultsAdapter.positionForCategory("story"), true)
        } else {
            if (interceptItemClick != null) {
                interceptItemClick.invoke(
                    FlipboardManager.instance.currentUser.getOrCreateSection(
                        item.remoteid.toString(),
                        item.feedType,
                        item.title, item.service, item.imageURL, false
                    )
                )
            } else {
                SectionLinkHandler.fromSearchResultItem(item).open(activity, "main_search")
            }

            val currentItem = searchResultViewPager.currentItem
            val tabTitle = resultsAdapter.getPageTitle(currentItem).toString()

            // The flag is 1 only for a click at position 1 while page 0 is shown; the tab label is
            // the lowercased page title plus "_tab".
            SearchAnalytics.trackNavigate(
                queryTextOf(), submittedQuery, position, item, if (currentItem == 0 && position == 1) 1 else 0,
                "${tabTitle.lowercase(Locale.getDefault())}_tab", System.currentTimeMillis() - searchStartTime
            )
        }
    }

    private fun handleOnSocialMoreItemClicked(categoryName: String) {
        SearchAnalytics.trackInteract(queryTextOf(), submittedQuery, "more_$categoryName")
    }

    /**
     * Acts only while the story tab is shown and the section has more to load; the feed items
     * arrive through the subscription made in loadStoryPage.
     */
    private fun reachEndOfList() {
        currentSection?.let {
            val position = resultsAdapter.positionForCategory("story")

            if (searchResultViewPager.currentItem == position && !it.isEndOfFeed) {
                resultsAdapter.adapterAt(position)?.let {
                    // The stored list for the story page is replaced with the page adapter's
                    // withItems result for an EmptyItem before more items load.
                    resultsAdapter.items[position] = it.withItems(listOf(EmptyItem()))
                }
                FeedRefresher.loadMore(it, false)
                sectionLoadTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * adapterAt may return null for a page not yet created; then only the stored list is reset and
     * the adapter reads it when built.
     */
    private fun resetSearchState() {
        typeaheadSubscription?.dispose()
        typeaheadSubscription = null
        firstStoryId = null
        currentSection = null
        allowThirdPartySearch = true
        firstLoad = true
        for (position in 0 until resultsAdapter.count) {
            val items = listOf(LoadingItem())
            resultsAdapter.items[position] = items
            resultsAdapter.adapterAt(position)?.let {
                it.setItems(items)
            }
        }
    }

    /**
     * Hides the keyboard even for an empty query, then returns early without searching.
     */
    private fun startSearch(query: String, searchType: String) {
        UiUtils.hideKeyboard(searchInput)

        // Set before the empty check, so a debounced emission of this term is skipped either way.
        lastSearchTerm = query

        if (query.isEmpty()) return

        // The local copy shadows the field so the callbacks below measure from this search's own
        // start.
        val searchStartTime = System.currentTimeMillis().also {
            this.searchStartTime = it
        }

        submittedQuery = searchInput.text.toString().trim()

        // The comparison ignores case; for input "cats" and a picked suggestion "Cat videos" the
        // input is rewritten and suppressTypeahead stops an autosuggest for the new text.
        if (query.lowercase(Locale.getDefault()) != searchInput.text.toString().trim().lowercase(Locale.getDefault())) {
            suppressTypeahead = true
            searchInput.setText(query)
        }

        showViewState(ViewState.LOADING).also {
            loadingView.visibility = View.VISIBLE
        }

        FlipboardManager.instance.apiClient.searchSectionCategories(query)
            .observeOnComputation()
            .doOnNext {
                handleSearchResults(query, submittedQuery, System.currentTimeMillis() - searchStartTime, searchType, it)
                showViewState(ViewState.SEARCH_RESULTS)
            }
            .doOnError { e ->
                showSearchError()
                SearchAnalytics.trackReceive(query, submittedQuery, 0, "initial_search", 0, searchType, System.currentTimeMillis() - searchStartTime, 0)
            }.doFinally {
                loadingView.visibility = View.GONE
                if (resultViewFlipper.displayedChild == ViewState.LOADING.index) {
                    showViewState(ViewState.SUGGESTIONS)
                }
            }
            .subscribe(LoggingDisposableObserver())

        // Runs right after subscribing, so the query is saved whether or not the request succeeds.
        saveRecentSearch(query)
    }

    /**
     * A category with no tab is ignored.
     */
    private fun seeMoreNavigate(categoryName: String) {
        val newIndex = resultsAdapter.positionForCategory(categoryName)
        if (newIndex != -1) {
            searchResultViewPager.setCurrentItem(newIndex)
        }
    }

    /**
     * Loads the next batch of one category from nextUrl and splices it into its tab from position;
     * a category with no tab falls back to page 0. Only the first category of the response is
     * used.
     */
    private fun seeMoreSearch(categoryName: String, nextUrl: String, position: Int) {
        val newPos = resultsAdapter.positionForCategory(categoryName).let { if (it == -1) 0 else it }
        val startTime = System.currentTimeMillis()

        FlipboardManager.instance.apiClient.searchSectionsSeeMore(
            searchInput.text.toString().trim().lowercase(Locale.getDefault()),
            nextUrl
        ).observeOnComputation().doOnNext {
            if (it.isNotEmpty()) {
                val category = it[0]

                buildCategoryItems(category).toMutableList().let { items ->
                    if (category.moreResult != null) {
                        items.add(MoreResultsItem(category.category, category.categoryTitle, category.moreResult, false))
                    }
                    replacePageItems(items, newPos, position)
                }
            }
            SearchAnalytics.trackReceive(queryTextOf(), submittedQuery, it.firstOrNull()?.searchResultItems?.size ?: 0, "more_results", 0, "main_search", System.currentTimeMillis() - startTime, 1)
        }.doOnError { e ->
            showSearchError()
            SearchAnalytics.trackReceive(queryTextOf(), submittedQuery, 0, "more_results", 0, "main_search", System.currentTimeMillis() - startTime, 0)
        }.subscribe(LoggingDisposableObserver())
    }

    /**
     * The entry is removed so a second tap does nothing. The first three items are already shown,
     * so only the rest are added: with 5 items, the last 2 replace the list from position.
     */
    private fun seeMoreSocial(categoryName: String, position: Int) {
        val items = pendingSocialItems[categoryName] ?: return
        pendingSocialItems.remove(categoryName)

        items.size.minus(3).takeIf { it > 0 }?.let { remaining ->
            replacePageItems(items.takeLast(remaining), resultsAdapter.positionForCategory("social"), position)
        }
    }

    private fun showSearchError() {
        UiUtils.showToast(activity, R.string.something_wrong_error_message)
    }

    /**
     * Does nothing when the requested child is already displayed.
     */
    private fun showViewState(state: ViewState) {
        return resultViewFlipper.run {
            if (displayedChild != state.index) {
                displayedChild = state.index
            }
        }
    }

    private fun createResultItem(item: SearchResultItem): SearchListItem {
        return when (item.feedType) {
            SearchResultItem.FEED_TYPE_TOPIC -> ProfileResultItem(item)
            SearchResultItem.FEED_TYPE_MAGAZINE -> TopicResultItem(item)
            else -> ArticleResultItem(item)
        }
    }

    /**
     * When the page adapter does not exist yet nothing changes; otherwise the stored list becomes
     * whatever the adapter's replaceItems returns.
     */
    private fun replacePageItems(newItems: List<SearchListItem>, categoryPosition: Int, position: Int) {
        resultsAdapter.adapterAt(categoryPosition)?.let { adapter ->
            resultsAdapter.items[categoryPosition] = adapter.replaceItems(newItems, position)
        }
    }

    /**
     * Keeps at most five lowercased queries, newest first. Adding "f" to [a,b,c,d,e] drops e and
     * gives [f,a,b,c,d]; adding "c" moves it to the front: [c,a,b,d,e].
     */
    private fun saveRecentSearch(query: String) {
        val lowercaseQuery = query.lowercase(Locale.getDefault())

        // A missing or blank preference starts an empty list.
        val recentSearchQueries: MutableList<String> = PreferenceKey.getString(PreferencesStore.settingsPreferences, "recent_search_suggestions")?.let {
            if (it.isNotBlank()) {
                JsonHelper.listFromJson(it, object : TypeToken<List<String>>() {}).toMutableList()
            } else {
                mutableListOf()
            }
        } ?: mutableListOf()

        if (recentSearchQueries.isNotEmpty()) {
            if (recentSearchQueries.contains(lowercaseQuery)) {
                recentSearchQueries.remove(lowercaseQuery)
            } else {
                if (recentSearchQueries.size == 5) {
                    recentSearchQueries.removeAt(4)
                }
            }
        }

        recentSearchQueries.add(0, lowercaseQuery)
        PreferencesStore.settingsPreferences.edit().putString("recent_search_suggestions", JsonHelper.toJson(recentSearchQueries)).apply()
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Cleared())
    }

    /**
     * Updates both the stored list and, when it exists, the live page adapter so they stay in
     * step.
     */
    private fun setPageItems(categoryPosition: Int, items: List<SearchListItem>) {
        resultsAdapter.items[categoryPosition] = items
        resultsAdapter.adapterAt(categoryPosition)?.setItems(items)
    }

    /**
     * Results are observed on the main thread, unlike the other requests here, and fill the social
     * tab once per search.
     */
    private fun loadThirdPartyResults(categoryPosition: Int) {
        val query = searchInput.text?.trim()?.toString() ?: return

        if (allowThirdPartySearch) {
            // A SeparatorItem marks the page as loading while the request runs.
            setPageItems(categoryPosition, listOf(SeparatorItem()))

            val startTime = System.currentTimeMillis()

            FlipboardManager.instance.apiClient.searchThirdParty(
                query
            ).observeOn(AndroidSchedulers.mainThread()).doOnNext {
                // Cleared per response so see-more only offers groups from the latest results.
                pendingSocialItems.clear()
                var itemSize = 0
                val items = mutableListOf<SearchListItem>()
                // Results from the "flipboard" service and untitled ones are removed, then sorted
                // by categoryListWeight descending; groupBy keeps first-seen order, so groups
                // follow that weight order.
                it.filter { it.service != "flipboard" }
                    .filter { it?.title?.isNotEmpty() == true }
                    .sortedByDescending { it.categoryListWeight }
                    .groupBy { it.categoryList }.forEach {
                        items.add(SectionHeaderItem(it.key, true))
                        val resultGroups: LinkedHashMap<String, MutableList<SearchResultItem>> = linkedMapOf()

                        // Within a group, items are sorted by categoryWeight descending and
                        // collected per categoryTitle in first-seen order.
                        it.value.sortedByDescending { it.categoryWeight }.forEach {
                            if (resultGroups.containsKey(it.categoryTitle)) {
                                resultGroups[it.categoryTitle]?.add(it)
                            } else {
                                resultGroups[it.categoryTitle] = mutableListOf<SearchResultItem>(it)
                            }
                        }

                        val showMoreItems = resultGroups.mapValues { it.value.map { item -> ArticleResultItem(item) } }
                        pendingSocialItems.putAll(showMoreItems)
                        showMoreItems.forEach { group ->
                            val categoryTitle = group.key
                            items.add(SectionHeaderItem(categoryTitle, false))
                            // Each title shows its first three items; a title with 7 items gets 3
                            // rows plus a MoreResultsItem for the remaining 4. itemSize counts
                            // both kinds of rows.
                            items.addAll(group.value.take(3))
                            itemSize += group.value.take(3).size

                            if (group.value.size > 3) {
                                items.add(
                                    MoreResultsItem(
                                        "social",
                                        StringFormatter.format(activity.resources.getString(R.string.show_n_more_results_format), group.value.size - 3),
                                        categoryTitle,
                                        true,
                                        (group.value.first() as ArticleResultItem).searchResultItem.service
                                    )
                                )
                                itemSize += 1
                            }
                        }
                    }
                if (items.isNotEmpty()) {
                    setPageItems(categoryPosition, items)
                } else {
                    // An empty result puts the page back on a LoadingItem.
                    setPageItems(categoryPosition, listOf(LoadingItem()))
                }
                // Blocks further third-party loads until resetSearchState runs.
                allowThirdPartySearch = false
                SearchAnalytics.trackReceive(queryTextOf(), submittedQuery, itemSize, "third_party_search", 0, "main_search", System.currentTimeMillis() - startTime, 1)
            }.doOnError {
                showSearchError()
                // Reopening the flag lets a later reselection of the tab retry.
                allowThirdPartySearch = true
                setPageItems(categoryPosition, listOf(LoadingItem()))
                SearchAnalytics.trackReceive(queryTextOf(), submittedQuery, 0, "third_party_search", 0, "main_search", System.currentTimeMillis() - startTime, 0)
            }.doFinally {
                SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.Dismissed())
            }.subscribe(LoggingDisposableObserver())
        }
    }

    /**
     * Builds a section for the first story id and streams its feed into the story page; nothing
     * happens after the first successful load or when there is no story id.
     */
    private fun loadStoryPage(categoryPosition: Int) {
        val storyId = firstStoryId

        if (firstLoad && storyId != null) {
            val section = FlipboardManager.instance.currentUser.getOrCreateSection(storyId, null, null, null, null, false).also { currentSection = it }
            setPageItems(categoryPosition, listOf(SeparatorItem()))

            val updates = mutableListOf<ValidItem<FeedItem>>()
            // bindView ties the event stream to the pager; only fetch start, item-added, fetch-end
            // and fetch-fail events pass.
            val itemsForQuery = section.eventBus
                .events().bindView(searchResultViewPager)
                .filter {
                    it is Section.Event.FetchStarted
                            || it is Section.Event.ItemAdded
                            || it is Section.Event.FetchEnded
                            || it is Section.Event.FetchFailed
                }

            typeaheadSubscription = itemsForQuery
                .observeOnComputation()
                .subscribe {
                    when (it) {
                        is Section.Event.FetchStarted -> {
                            // Each fetch collects its items from scratch.
                            updates.clear()
                        }
                        is Section.Event.ItemAdded -> {
                            (it.item.toValidItem() as? ValidItem<FeedItem>)?.let {
                                updates.add(it)
                            }
                        }
                        is Section.Event.FetchEnded, is Section.Event.FetchFailed -> {
                            // If the page still shows only the SeparatorItem placeholder and no
                            // items came, a LoadingItem is shown; otherwise feed items replace the
                            // list from its last index, which overwrites the placeholder or the
                            // EmptyItem set by reachEndOfList.
                            val sectionItems = if (resultsAdapter.items[categoryPosition].firstOrNull() is SeparatorItem && updates.isEmpty()) listOf(LoadingItem()) else updates.map { FeedSectionItem(section, it) }
                            replacePageItems(sectionItems, categoryPosition, resultsAdapter.items[categoryPosition].size - 1)

                            val failed = it is Section.Event.FetchFailed
                            // isLoadMore picks the "more_article_request" action over
                            // "article_search".
                            val isLoadMore = if (it is Section.Event.FetchFailed) it.isLoadMore else (it as Section.Event.FetchEnded).isLoadMore
                            firstLoad = failed && updates.isEmpty()

                            SearchAnalytics.trackReceive(queryTextOf(), submittedQuery, updates.size, if (isLoadMore) "more_article_request" else "article_search", 0, "main_search", System.currentTimeMillis() - sectionLoadTime, if (failed) 0 else 1)
                        }
                        // The filter above lets no other event through.
                        else -> Unit
                    }
                }

            // The refresh starts after subscribing, so its first events are not missed.
            FeedRefresher.refresh(section, false, false)
            sectionLoadTime = System.currentTimeMillis()
        }
    }

    /**
     * Fetches the next batch for a tab when its list ends with a MoreResultsItem and its last
     * index is within maxCategorySize: for 6 rows ending in a more row, lastIndex 5 with
     * maxCategorySize 8 triggers a fetch.
     */
    private fun loadMoreIfNeeded(position: Int) {
        val item = resultsAdapter.items[position].lastOrNull()
        val lastIndex = resultsAdapter.items[position].lastIndex
        if (item is MoreResultsItem && lastIndex <= maxCategorySize) {
            seeMoreSearch(item.category, item.moreResult, lastIndex)
        }
    }

    /**
     * Each index matches the order in which init adds the flipper's children.
     */
    private enum class ViewState(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3),
    }
}
