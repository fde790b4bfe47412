/*
 * Wraps a list layout that contains a recycler wrapper and an empty-state text view, and shows
 * exactly one of the two depending on setEmptyStateVisible.
 */
package flipboard.gui

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R

class EmptyStateLayout(context: Context) : FrameLayout(context) {
    private val recyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView
    init {
        inflate(context, R.layout.list_with_empty_state, this)
        // requireViewById throws if the inflated layout lacks the id, so a mismatched layout fails
        // here, at construction.
        recyclerView = requireViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = requireViewById(R.id.empty_list_state_empty_state_view)
    }

    fun setEmptyStateVisible(visible: Boolean) {
        emptyStateView.setVisibility(if (visible) VISIBLE else GONE)
        recyclerView.setVisibility(if (visible) GONE else VISIBLE)
    }

    fun getActivePageRecyclerViewWrapper(): ActivePageRecyclerViewWrapper {
        return recyclerView
    }
}
