/*
 * Insets RecyclerView grid cells so that every gutter between columns equals horizontalSpacingPx
 * and every column loses the same width. Each cell's left and right insets come from the columns
 * it covers, and they are swapped in right-to-left layouts. Vertical spacing comes from a position
 * test. Nothing is set unless the layout manager is a GridLayoutManager.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.DisplayUtils

class GridSpacingItemDecoration(context: Context,
                                private val spanCount: Int,
                                private val horizontalSpacingPx: Int = DisplayUtils.dpToPx(context, 2.0f),
                                private val verticalSpacingPx: Int = DisplayUtils.dpToPx(context, 2.0f))
    : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val layoutManager: GridLayoutManager? = parent.layoutManager as? GridLayoutManager
        if (layoutManager != null) {
            val spanIndex = layoutManager.spanSizeLookup.getSpanIndex(position, spanCount)
            val spanSize = layoutManager.spanSizeLookup.getSpanSize(position)
            val column = spanIndex % spanCount
            // The last column the cell covers, so a cell spanning several columns takes its right
            // inset from its right edge.
            val mappedColumn = (spanIndex + spanSize - 1) % spanCount

            // Example with spanCount 3 and 6px spacing: the columns get left/right insets of 0/4,
            // 2/2 and 4/0, so each gap sums to 6 and each cell loses 4. A cell at spanIndex 0 with
            // spanSize 2 gets 0/2.
            val left = column * horizontalSpacingPx / spanCount
            val right = horizontalSpacingPx - (mappedColumn + 1) * horizontalSpacingPx / spanCount

            // The formulas are worked out from the start side, so in RTL the start inset goes on
            // the right.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = right
                outRect.right = left
            } else {
                outRect.left = left
                outRect.right = right
            }

            // Applying spacing to every row of cells but the first
            if (position > spanIndex) {
                outRect.top = verticalSpacingPx
            }
        }
    }

    companion object
}
