package app.briefing.items

import flipboard.activities.FlipboardActivity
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

    fun bind(row: FeedItemRow, isFirstItem: Boolean) {
        view.bind(row.feedItem, isFirstItem, row.navFrom, row.itemViewType, itemClicked)
    }
}
