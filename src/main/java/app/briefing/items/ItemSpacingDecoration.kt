package app.briefing.items

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.briefings.app.R

/**
 * Keeps the story rows of the briefing off the list's edges; the full-span rows ([viewTypes]:
 * cover, headers, cards) run edge to edge.
 */
class ItemSpacingDecoration(private val isTablet: Boolean) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val spacing = view.resources.getDimensionPixelSize(
            if (isTablet) R.dimen.homescreen_item_spacing_tablet else R.dimen.homescreen_item_spacing_phone
        )
        if (parent.adapter?.getItemViewType(position) !in viewTypes) {
            outRect.set(spacing, 0, spacing, 0)
        }
    }
}
