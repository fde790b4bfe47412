package app.feed

import ads.SectionActionHandler
import ads.findActivity
import android.view.View
import android.widget.TextView
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.gui.section.CommentaryEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Binds a card's social footer: how many people liked and commented on the item (hidden when the card has
 * none or nobody has reacted yet; it follows the item's commentary as it changes), and its comment button, which
 * opens the item's comments.
 */
class ItemFooterHelper(
    private val section: Section,
    itemView: View,
    actionHandler: SectionActionHandler,
    private val isOverlay: Boolean = false,
    /** Whether a line separates the footer from the card above it. */
    private val hasTopBorder: Boolean = false,
    /** Whether the footer shows the item's reactions (likes, comments) at all. */
    private val reactionsEnabled: Boolean = true,
) {
    private val footer: TextView? = itemView.findViewById(R.id.package_item_footer)
    private val commentButton: View? = itemView.findViewById(R.id.package_item_action_comment)
    private var boundItem: FeedItem? = null
    private var boundHasFooter = false
    // A change of the item's commentary (fetched counts, a like) is shown on the main thread, as the like button shows it.
    private val observer = FeedItem.CommentaryChangedObserver { changed ->
        FlipboardManager.instance.runOnMainFunction { if (changed === boundItem) bind(changed, boundHasFooter) }
    }

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                boundItem?.let { bind(it, boundHasFooter) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                boundItem?.removeObserver(observer)
            }
        })
    }

    fun bind(feedItem: FeedItem, hasFooter: Boolean) {
        boundItem?.removeObserver(observer)
        boundItem = feedItem
        boundHasFooter = hasFooter
        feedItem.addObserver(observer)
        commentButton?.setOnClickListener {
            SocialActionRouter.handleComment(SectionNavArgs(it.findActivity(), section, "layout_item"), CommentaryEvent.CommentaryClickedEvent(feedItem))
        }
        val footer = footer ?: return
        val likes = feedItem.commentary.likeCount()
        val comments = feedItem.commentary.commentCount
        if (!hasFooter || !reactionsEnabled || likes + comments == 0) {
            footer.visibility = View.GONE
            return
        }
        val context = footer.context
        footer.text = listOfNotNull(
            likes.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.item_footer_likes, it, it) },
            comments.takeIf { it > 0 }?.let { context.resources.getQuantityString(R.plurals.item_footer_comments, it, it) },
        ).joinToString(context.getString(R.string.dot_separator))
        if (isOverlay) footer.setTextColor(context.getColorCompat(R.color.white))
        if (hasTopBorder) footer.setBackgroundResource(R.drawable.item_footer_top_border)
        footer.visibility = View.VISIBLE
    }

    fun isHidden(): Boolean = footer?.visibility != View.VISIBLE
}
