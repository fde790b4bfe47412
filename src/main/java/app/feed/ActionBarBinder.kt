package app.feed

import ads.SectionActionHandler
import android.view.View
import android.widget.TextView
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.model.FeedItem

/**
 * Binds a card's item actions: the like button (with the item's like count; a tap likes or unlikes
 * the item on the server) and the share button. With [showActionList] false the actions are hidden;
 * on an overlay card ([isOverlay]) they are drawn in white over the picture.
 */
class ActionBarBinder(
    itemView: View,
    private val actionHandler: SectionActionHandler,
    private val showActionList: Boolean,
    private val isOverlay: Boolean,
) {
    private val actionBar: View? = itemView.findViewById(R.id.package_item_action_bar)
    private val likeButton: TextView? = itemView.findViewById(R.id.package_item_action_like)
    private val shareButton: View? = itemView.findViewById(R.id.package_item_action_share)

    fun bind(actionBarItem: PackageItem) {
        val item = (actionBarItem as? ItemInfo<*>)?.validItem?.legacyItem as? FeedItem
        actionBar?.visibility = if (showActionList && item != null) View.VISIBLE else View.GONE
        if (item == null) return
        likeButton?.apply {
            isSelected = item.isLiked
            text = item.commentary.likeCount().toString()
            if (isOverlay) setTextColor(context.getColorCompat(R.color.white))
            setOnClickListener { actionHandler.openItemActions(item, it) }
        }
        shareButton?.setOnClickListener { actionHandler.openItemSocial(item) }
    }
}
