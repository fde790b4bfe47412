/*
 * Adapts ItemSocialBar as a package-feed view holder.
 */
package flipboard.gui.section.item

import android.content.Context
import app.feed.CardItem
import app.feed.PackageItem
import app.feed.FeedItemViewHolder as PackageViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class FeedItemViewHolder(context: Context, private val view: ItemSocialBar = ItemSocialBar(context).apply { setNGL(true) }) :
    PackageViewHolder(view) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The package item must be a CardItem whose feed item is a FeedItem, or the casts throw
        // ClassCastException.
        view.setFeedItem(null, section, (packageItem as CardItem<*>).item.feedItem as FeedItem)
    }
}
