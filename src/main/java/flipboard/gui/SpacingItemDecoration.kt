/*
 * Adds horizontal gaps to list items: inner sides get half the spacing, so each pair of neighbours
 * sums to the full gap. The first item's left side and the last item's right side get edgeSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(horizontalSpace: Int, private val edgeSpace: Int = horizontalSpace) : RecyclerView.ItemDecoration() {
    private val horizontalSpacing = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        val position = parent.getChildAdapterPosition(view)
        // Example: horizontalSpace 16 with the default edgeSpace gives the first item 16 left and
        // 8 right, and middle items 8 on each side.
        outRect.set(
            when (position) {
                0 -> edgeSpace
                adapter.itemCount - 1 -> horizontalSpacing
                else -> horizontalSpacing
            }, 0,
            when (position) {
                0 -> horizontalSpacing
                adapter.itemCount - 1 -> edgeSpace
                else -> horizontalSpacing
            }, 0
        )
    }
}
