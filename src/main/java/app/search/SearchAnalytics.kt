/*
 * Central point for search events: each track method builds a usage event with the search category
 * and one fixed action, copies its arguments into named data fields, and submits it straight away.
 * The shared eventBus carries SearchEvent values between the search views. SuggestionsView
 * rebuilds its list on Cleared, and TypeaheadView redraws on ResultsLoaded.
 */
package app.search

import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import app.rx.EventBus

/**
 * Internal events and analytics reporting for search related events.
 */

object SearchAnalytics {

    val eventBus = EventBus<SearchEvent>()

    /**
     * Maps the three SearchResultItem feed-type constants to short lowercase labels; a feed type
     * outside these three has no entry, so a lookup returns null.
     */
    val typeNames = hashMapOf(SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine")

    fun trackEnterBar() {
        create(EventAction.enter_bar, EventCategory.search).submit()
    }

    /**
     * Each argument lands under its own CommonEventData key; note that userInput is stored as
     * item_why and searchType as item_type.
     */
    fun trackReceive(searchTerm: String, userInput: String, numberItems: Int,
                     searchType: String, topResultOffered: Int, navFrom: String,
                     timeSpent: Long, successValue: Int) {
        create(EventAction.receive, EventCategory.search).apply {
            set(CommonEventData.search_term, searchTerm)
            set(CommonEventData.item_why, userInput)
            set(CommonEventData.number_items, numberItems)
            set(CommonEventData.item_type, searchType)
            set(CommonEventData.top_result_offered, topResultOffered)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.time_spent, timeSpent)
            set(CommonEventData.success, successValue)
        }.submit()
    }

    /**
     * Both text arguments may be null, as clearHistory passes them, so only the type field is sure
     * to carry a value.
     */
    fun trackInteract(searchTerm: String?, userInput: String?, type: String) {
        create(EventAction.interact, EventCategory.search).apply {
            set(CommonEventData.search_term, searchTerm)
            set(CommonEventData.item_why, userInput)
            set(CommonEventData.type, type)
        }.submit()
    }

    /**
     * The type and section_id fields come from the chosen item's feedType and remoteid, not from
     * separate parameters, so callers must pass the exact result that was tapped.
     */
    fun trackNavigate(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem,
                      topResultSelected: Int, navFrom: String, timeSpent: Long) {
        create(EventAction.navigate, EventCategory.search).apply {
            set(CommonEventData.search_term, searchTerm)
            set(CommonEventData.item_why, userInput)
            set(CommonEventData.type, item.feedType)
            set(CommonEventData.item_id, itemId)
            set(CommonEventData.section_id, item.remoteid)
            set(CommonEventData.top_result_selected, topResultSelected)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.time_spent, timeSpent)
        }.submit()

    }

    /**
     * Sealed hierarchy, so a when over SearchEvent can list every case; only ResultsLoaded carries
     * data: the loaded items and the query that produced them.
     */
    sealed class SearchEvent {
        class Dismissed : SearchEvent()
        class Cleared : SearchEvent()
        class ResultsLoaded(val searchResultItems: List<SearchResultItem>, val query: String) : SearchEvent()
    }
}
