/*
 * Two RecyclerView helpers: one lists the attached holders for the completely visible positions of
 * a linear list, and the other sets start and end margins and resolves them for the current layout
 * direction.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Collects the attached ViewHolders for the range of positions reported by the [LinearLayoutManager],
 * clamped to the adapter's bounds.
 */
fun RecyclerView.currentCompletelyVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = layoutManager as? LinearLayoutManager
    val adapter = adapter
    // Returns an empty list when the manager is not linear, the adapter is missing or empty, or
    // either end reports NO_POSITION.
    if (layoutManager != null && adapter != null && adapter.itemCount > 0) {
        val max = adapter.itemCount - 1
        if (layoutManager.findFirstCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION ||
            layoutManager.findLastCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION
        ) return emptyList()
        val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(
            0,
            max
        )
        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(
            0,
            max
        )

        val viewHolders = arrayListOf<RecyclerView.ViewHolder>()
        // Positions without an attached holder are skipped, so the result can be shorter than the
        // range.
        for (adapterPosition in firstVisibleItemPosition..lastVisibleItemPosition) {
            findViewHolderForAdapterPosition(adapterPosition)?.apply {
                viewHolders.add(this)
            }
        }
        return viewHolders
    }

    return emptyList()
}

inline fun ViewGroup.MarginLayoutParams.setRelativeMargins(
    startMargin: Int,
    topMargin: Int,
    endMargin: Int,
    bottomMargin: Int
) {
    marginStart = startMargin
    this.topMargin = topMargin
    marginEnd = endMargin
    this.bottomMargin = bottomMargin

    // Resolving turns the start and end margins into left and right for the current direction.
    resolveLayoutDirection(layoutDirection)
}
