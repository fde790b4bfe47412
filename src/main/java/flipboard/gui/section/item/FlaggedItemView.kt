package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * What a section page shows in the place of an item the user hid, or whose source they muted: the layout [layoutId]
 * with its line saying so (its removed_text, which the page fills).
 */
class FlaggedItemView(context: Context, parent: ViewGroup, layoutId: Int) : FeedItemView {
    private val view: View = LayoutInflater.from(context).inflate(layoutId, parent, false)
    private var item: FeedItem? = null

    override fun getView(): View = view

    override fun getItem(): FeedItem? = item

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item
    }
}
