package app.briefing.items

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.boxer.homescreen.HomeScreenPostItemView
import flipboard.model.FeedItem

/**
 * One story row of the briefing (cover, large or regular post view); a tap reports the item and
 * the row's nav-from.
 */
class FeedItemViewHolder(
    private val activity: FlipboardActivity,
    private val view: HomeScreenPostItemView,
    private val itemClicked: (FeedItem, String) -> Unit,
) : ListViewHolder(view) {
    /** The divider under the cover row; the other row layouts have none. */
    private val dividerView: View? = view.findViewById(R.id.homescreen_cover_divider)
    val hasDivider: Boolean get() = dividerView != null
    val divider: View get() = dividerView!!

    fun bind(row: FeedItemRow, isFirstItem: Boolean) {
        view.bind(row.feedItem, isFirstItem, row.navFrom, row.itemViewType, itemClicked)
    }
}
