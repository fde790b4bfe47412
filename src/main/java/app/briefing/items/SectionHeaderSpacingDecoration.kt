/*
 * Adds bottom spacing under list items whose adapter view type is 0 and leaves every other item
 * without offsets.
 */
package app.briefing.items

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.briefings.app.R
import flipboard.gui.getViewDimen

class SectionHeaderSpacingDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // Views without an adapter position keep outRect as it was passed in.
        if (itemPosition == RecyclerView.NO_POSITION) {
            return
        }

        // A null adapter fails the type check below, so the item gets no margin.
        val bottomMargin by view.getViewDimen(R.dimen.homescreen_section_header_margin_bottom)
        // only items of view type 0 get the bottom margin
        outRect.set(0, 0, 0,
                if (parent.adapter?.getItemViewType(itemPosition) == 0) bottomMargin else 0)
    }
}
