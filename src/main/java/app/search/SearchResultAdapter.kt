/*
 * Keeps the search rows in one immutable list that is swapped whole on each change, and picks a
 * layout for each row from the row's type number. Only some numbers get their own layout; any
 * other number falls back to the generic result row, and onBindViewHolder then fills the views by
 * the item's class. Click handlers read the holder's position at tap time rather than at bind
 * time, so they stay correct after rows are inserted or replaced.
 */
package app.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/**
 * The rows of one search results tab. Each [SearchListItem] kind has its own view type (the
 * number the item class passes). Taps go to the callbacks: a result opens through
 * [onItemClickedInTab] with its position, a "more" row loads the rest of its category (in place
 * for social results), a category row moves to that category's tab. Binding the last row reports
 * [reachEndOfList] so the caller can load the next page.
 */
class SearchResultAdapter(
    private val seeMoreSearch: (category: String, moreResult: String, position: Int) -> Unit,
    private val seeMoreNavigate: (category: String) -> Unit,
    private val seeMoreSocial: (categoryName: String, position: Int) -> Unit,
    private val onItemClickedInTab: (position: Int, item: flipboard.model.SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (categoryName: String) -> Unit,
    private val reachEndOfList: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read-only from outside; the methods below replace it and send the matching change
     * notification.
     */
    var items: List<SearchListItem> = emptyList()
        private set

    fun setItems(newItems: List<SearchListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Appends [moreItems] after the current rows; returns the whole new list.
     */
    fun withItems(moreItems: List<SearchListItem>): List<SearchListItem> {
        // Example: 10 rows plus 5 more gives start 10, so only positions 10 through 14 are
        // notified as inserted.
        val start = items.size
        items = items + moreItems
        notifyItemRangeInserted(start, moreItems.size)
        return items
    }

    /**
     * The row at [position] (a "more" row or a placeholder) gives way to [newItems], the rows
     * after it stay; returns the whole new list.
     */
    fun replaceItems(newItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // Example: rows a, b, M, c with position 2 and new rows x, y give a, b, x, y, c. A
        // position past the end keeps every row and appends newItems.
        items = items.take(position) + newItems + items.drop(position + 1)
        // This is a full refresh because the replaced row and the rows that take its place can
        // differ in count.
        notifyDataSetChanged()
        return items
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            SECTION_HEADER -> R.layout.search_result_section_header
            LOADING -> R.layout.search_result_loading_row
            SEPARATOR -> R.layout.search_result_separator
            EMPTY -> R.layout.search_result_empty_row
            // Both kinds share the "more" layout; their binding differs only in the click it sets.
            MORE_RESULTS, CATEGORY -> R.layout.search_result_more_row
            else -> R.layout.search_result_row
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // An anonymous holder, so binding looks the views up by id each time instead of caching
        // them.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is ProfileResultItem -> bindResult(holder, item.searchResultItem)
            is TopicResultItem -> bindResult(holder, item.searchResultItem)
            is ArticleResultItem -> bindResult(holder, item.searchResultItem)
            is MoreResultsItem -> {
                view.findViewById<TextView>(R.id.search_result_more_title)!!.text = item.title
                view.setOnClickListener {
                    val at = holder.bindingAdapterPosition
                    // NO_POSITION means the row was removed or the data changed since layout, so
                    // the tap is dropped.
                    if (at == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Social results call both callbacks: the notice first, then the load at the
                    // row's position.
                    if (item.isSocialResult) {
                        onSocialMoreItemClicked(item.moreResult)
                        seeMoreSocial(item.moreResult, at)
                    } else {
                        seeMoreSearch(item.category, item.moreResult, at)
                    }
                }
            }
            is CategoryItem -> {
                view.findViewById<TextView>(R.id.search_result_more_title)!!.text = item.title
                view.setOnClickListener { seeMoreNavigate(item.category) }
            }
            is SectionHeaderItem -> {
                view.findViewById<TextView>(R.id.search_result_section_header_title)!!.text = item.title
                view.findViewById<View>(R.id.search_result_section_header_separator)!!.visibility =
                    if (item.showSeparator) View.VISIBLE else View.GONE
            }
            is FeedSectionItem -> {
                view.findViewById<TextView>(R.id.search_result_row_title)!!.text = item.postItem.title
                view.findViewById<TextView>(R.id.search_result_row_subtitle)!!.text = item.postItem.domainName
                // A recycled view must have its listener cleared, or a tap would run the previous
                // row's action.
                view.setOnClickListener(null)
            }
            is SuggestionItem -> {
                view.findViewById<TextView>(R.id.search_result_row_title)!!.text = item.title
                view.findViewById<TextView>(R.id.search_result_row_subtitle)!!.text = null
                view.setOnClickListener(null)
            }
            is LoadingItem, is SeparatorItem, is EmptyItem -> Unit
        }
        // This fires on every bind of the final row, including rebinds and scrolling back to it,
        // so the caller must cope with repeated calls.
        if (position == items.lastIndex) {
            reachEndOfList()
        }
    }

    private fun bindResult(holder: RecyclerView.ViewHolder, result: flipboard.model.SearchResultItem) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.search_result_row_title)!!.text = result.title
        view.findViewById<TextView>(R.id.search_result_row_subtitle)!!.text = SearchAnalytics.typeNames[result.feedType]
        view.setOnClickListener {
            val at = holder.bindingAdapterPosition
            if (at != RecyclerView.NO_POSITION) onItemClickedInTab(at, result)
        }
    }

    /**
     * These must match the type numbers the item classes return; a mismatch shows that row with
     * the generic result layout.
     */
    private companion object {
        const val MORE_RESULTS = 3
        const val CATEGORY = 4
        const val SECTION_HEADER = 5
        const val LOADING = 6
        const val SEPARATOR = 8
        const val EMPTY = 10
    }
}
