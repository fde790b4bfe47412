package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Keeps the first row of a grid of [spanCount] columns [topOffsetPx] down, below a bar drawn over the list. */
class TopOffsetItemDecoration(private val spanCount: Int, private val topOffsetPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < spanCount) {
            outRect.top = topOffsetPx
        }
    }
}
