package flipboard.gui.section

import android.content.Context
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem

/**
 * Makes the view that draws an item on a tablet's section page, by the item's type: a video's card
 * for a video, a post's multi-column card for anything else.
 */
object FeedItemViews {
    fun createItemView(context: Context, item: FeedItem): FeedItemView =
        if (item.isVideo) VideoItemView(context) else PostTabletItemView(context)
}
