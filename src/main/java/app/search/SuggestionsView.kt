/*
 * Shows suggested searches in a vertical RecyclerView: a block of recent searches read from
 * settings, followed by a trending block taken from FlipboardManager. The trending block is built
 * once in init and kept in suggestions. buildSuggestions recreates the recent block on each call
 * and puts it in front of that trending block. Clearing, whether from the header's clear label or
 * a Cleared event, leaves only the trending rows. Taps on a suggestion go to onItemClick together
 * with a recent or trending label.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import prefs.PreferenceKey
import app.search.SearchAnalytics.SearchEvent
import app.rx.bindView
import app.json.JsonHelper

/**
 * View showing suggested searches:
 * Recent search, or Trending searches.
 *
 */

class SuggestionsView(private val activity: FlipboardActivity,
                      private val onItemClick: ((searchTerm: String, type: String) -> Unit)?) {

    private val adapter = SuggestionAdapter()
    private val recyclerView: RecyclerView
    /**
     * Holds only the trending header and rows; recent rows never enter this list, which lets
     * clearHistory fall back to it directly.
     */
    private val suggestions: MutableList<SuggestedSearchItem> = mutableListOf()

    init {
        recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = this@SuggestionsView.adapter
        }

        // Blank trending strings are dropped first, so the trending header is added only when at
        // least one real term remains.
        val trends = FlipboardManager.instance.trendingSearches
                .filter { it.isNotEmpty() }
        if (trends.isNotEmpty()) {
            suggestions.add(SuggestedSearchItem(activity.resources.getString(R.string.trending_searches), true, SuggestedSearchItem.TYPE_TRENDING))
            suggestions.addAll(trends.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) })
        }

        // Must run after the trending block is filled, because buildSuggestions appends
        // suggestions behind the recent rows.
        buildSuggestions()

        // bindView ties the subscription to recyclerView, and every Cleared event rebuilds the
        // list from the stored recent searches.
        SearchAnalytics.eventBus.events()
                .bindView(recyclerView)
                .filter { it is SearchEvent.Cleared }
                .doOnNext { buildSuggestions() }
                .subscribe()
    }

    /**
     * Stores an empty string under the key name that buildSuggestions reads, whose isNullOrBlank
     * check then skips the recent block.
     */
    fun clearHistory() {
        FlipboardManager.instance.prefs.edit().putString("recent_search_suggestions", "").apply()
        // Recent rows sit at the front, so the last recent index plus one is how many rows to
        // remove: a header plus three searches gives index 3, so 4 rows go from position 0; with
        // no recent rows the index is -1 and nothing is removed.
        val oldHeaderIndex = adapter.items.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        adapter.items = suggestions
        adapter.notifyItemRangeRemoved(0, oldHeaderIndex + 1)
        SearchAnalytics.trackInteract(null, null, "clear_search_history")
    }

    fun getRecyclerView() = recyclerView

    /**
     * Puts the recent header and entries ahead of the kept trending block and replaces the
     * adapter's whole list; a blank stored value or an empty parsed list adds no recent header.
     */
    private fun buildSuggestions() {
        val rv = mutableListOf<SuggestedSearchItem>()
        val recentSuggestions = PreferenceKey.getString(PreferencesStore.getSettingsPreferences(), "recent_search_suggestions")
        if (!recentSuggestions.isNullOrBlank()) {
            // The stored value is a JSON array of strings, one entry per recent search.
            val recentSearches: MutableList<String> = JsonHelper.listFromJson(recentSuggestions, object : TypeToken<List<String>>() {})
            if (recentSearches.isNotEmpty()) {
                rv.add(SuggestedSearchItem(activity.resources.getString(R.string.recent_searches), true, SuggestedSearchItem.TYPE_RECENT))
                rv.addAll(recentSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_RECENT) })
            }
        }
        rv.addAll(suggestions)
        adapter.apply {
            items = rv
            notifyDataSetChanged()
        }
    }

    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var items = emptyList<SuggestedSearchItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 1 builds a suggestion row; every other type builds a header.
            return if (viewType == 1) SuggestionViewHolder(parent)
            else HeaderViewHolder(parent)
        }

        // View type 0 is a header, 1 a suggestion.
        override fun getItemViewType(position: Int) = when {
            items[position].isHeaderTitle -> 0
            else -> 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(items[position].itemText)
                is SuggestionViewHolder -> holder.bindItem(items[position])
            }
        }

        override fun getItemCount() = items.size

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater
                .from(parent.context).inflate(R.layout.search_suggested_header, parent, false)) {

            private val titleView: TextView = itemView.findViewById(R.id.search_suggested_header_title_text)!!
            private val clearView: TextView = itemView.findViewById(R.id.search_suggested_header_clear_text)!!

            init {
                // Every header gets the listener, but bindHeader hides the label on any header
                // other than the recent one.
                clearView.setOnClickListener { clearHistory() }
            }

            fun bindHeader(text: String) {
                titleView.text = text
                // Decides by comparing the shown text with the recent-searches string, not by the
                // item's type, so the trending header keeps its clear label hidden.
                clearView.visibility = if (text == activity.resources.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
            }

        }

        private inner class SuggestionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater
                .from(parent.context).inflate(R.layout.search_suggested_item, parent, false)) {

            private val textView: TextView = itemView.findViewById(R.id.search_suggested_item_text_view)!!
            /**
             * Stays null until the first bindItem, so a tap before binding calls nothing.
             */
            private var type: String? = null

            init {
                itemView.setOnClickListener {
                    type?.let {
                        onItemClick?.invoke(textView.text.toString(), it)
                    }
                }
            }

            fun bindItem(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                // Any type other than TYPE_RECENT is reported as trending_search.
                type = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) "recent_search" else "trending_search"

            }

        }
    }
}
