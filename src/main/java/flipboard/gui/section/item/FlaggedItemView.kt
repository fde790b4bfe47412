package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A section page's item in the place of an item the user hid, or whose source they muted: the flagged item's view
 * ([FlaggedItemHolder], with its line saying so, which the page fills), standing for the item it replaces.
 */
class FlaggedItemView(context: Context, parent: ViewGroup, layoutId: Int) : FeedItemView {
    private val holder = FlaggedItemHolder(context, parent, layoutId)
    private var item: FeedItem? = null

    override fun getView(): View = holder.view

    override fun getItem(): FeedItem? = item

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item
    }
}
