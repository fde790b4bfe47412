package app.feed

import ads.SectionActionHandler
import android.view.View
import android.widget.TextView
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Binds a card's social footer: how many people liked and commented on the item. The footer is
 * hidden when the card has none or nobody has reacted yet.
 */
class ItemFooterHelper(
    section: Section,
    itemView: View,
    actionHandler: SectionActionHandler,
    private val isOverlay: Boolean = false,
) {
    private val footer: TextView? = itemView.findViewById(R.id.package_item_footer)

    fun bind(feedItem: FeedItem, hasFooter: Boolean) {
        val footer = footer ?: return
        val likes = feedItem.commentary.likeCount()
        val comments = feedItem.commentary.commentCount
        if (!hasFooter || likes + comments == 0) {
            footer.visibility = View.GONE
            return
        }
        val context = footer.context
        footer.text = listOfNotNull(
            likes.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.item_footer_likes, it, it) },
            comments.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.item_footer_comments, it, it) },
        ).joinToString(context.getString(R.string.dot_separator))
        if (isOverlay) footer.setTextColor(context.getColorCompat(R.color.white))
        footer.visibility = View.VISIBLE
    }

    fun isHidden(): Boolean = footer?.visibility != View.VISIBLE
}
