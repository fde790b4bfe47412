/*
 * Gives the first spanCount adapter positions a top offset of spacingHeight and clears every other
 * offset to zero.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TopRowSpacingItemDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, if (parent.getChildAdapterPosition(view) < spanCount)  spacingHeight else 0, 0, 0)
    }
}
