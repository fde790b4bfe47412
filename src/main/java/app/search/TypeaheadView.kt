/*
 * Shows typeahead suggestions in a vertical RecyclerView fed only by ResultsLoaded events from the
 * shared search bus. Each event replaces the whole list: the typed query comes first, followed by
 * the titles of the loaded results. A tap sends the row's text to onItemClick with the label
 * typeahead_search.
 */
package app.search

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.findHolderView
import flipboard.model.SearchResultItem
import app.util2.ColorUtils
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.search.SearchAnalytics.SearchEvent
import app.rx.bindView

/**
 * View showing Typeahead suggestions.
 *
 */
class TypeaheadView(activity: FlipboardActivity,
                    private val onItemClick: ((item: String, type: String) -> Unit)?) {

    private val adapter = TypeaheadAdapter()
    private val recyclerView: RecyclerView

    init {
        recyclerView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = this@TypeaheadView.adapter
        }

        // Events other than ResultsLoaded pass through without effect, and the subscription is
        // bound to recyclerView.
        SearchAnalytics.eventBus.events()
                .bindView(recyclerView)
                .observeOnComputation()
                .doOnNext { searchEvent ->
                    if (searchEvent is SearchEvent.ResultsLoaded) {
                        updateResults(searchEvent.searchResultItems, searchEvent.query)
                    }
                }
                .subscribe()
    }

    fun getRecyclerView() = recyclerView

    /**
     * The query is always row one; a result is skipped only when its title equals the query in
     * lowercase. For example, the query "cats" with results "cats" and "cat videos" shows "cats"
     * followed by "cat videos".
     */
    private fun updateResults(results: List<SearchResultItem>, filter: String) {
        val suggestions = mutableListOf<SuggestionItem>()
        // Add the search query as first item.
        suggestions.add(SuggestionItem(filter))
        val topics = results.filter { it.title != filter.lowercase(Locale.getDefault()) }
        suggestions.addAll(topics.map { SuggestionItem(it.title) })

        adapter.apply {
            items = suggestions
            notifyDataSetChanged()
        }
    }

    /**
     * All rows share one layout, so no view type is overridden.
     */
    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {

        var items = emptyList<SuggestionItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.bindTitle(items[position].title)
        }

        override fun getItemCount(): Int = items.size

        private inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater
                .from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)) {

            private val itemTextView: TextView by findHolderView(R.id.search_auto_suggest_text)
            private val imageView: ImageView by findHolderView(R.id.search_auto_suggest_icon)

            init {
                // The icon tint comes from the theme's buttonReducedContrast attribute and is set
                // once, when the holder is created.
                imageView.colorFilter = ColorUtils.colorFilterFor(resolveAttrData(itemView.context, R.attr.buttonReducedContrast))
                itemView.setOnClickListener {
                    // The query row reports the same typeahead_search label as result rows, with
                    // whatever text is shown.
                    onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
                }
            }

            fun bindTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
