package app.feed

import ads.SectionActionHandler
import android.view.View
import android.widget.TextView
import app.util2.getColorCompat
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import items.ValidItem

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
    private var boundItem: FeedItem? = null
    // A change of the item's commentary (fetched counts, a like the server refused) is shown on the main thread.
    private val observer = FeedItem.CommentaryChangedObserver { changed ->
        FlipboardManager.instance.runOnMainFunction { if (changed === boundItem) likeButton?.let { showLikes(it, changed) } }
    }

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                boundItem?.let { item -> item.addObserver(observer); likeButton?.let { showLikes(it, item) } }
            }

            override fun onViewDetachedFromWindow(v: View) {
                boundItem?.removeObserver(observer)
            }
        })
    }

    fun bind(actionBarItem: PackageItem) = bind((actionBarItem as? ItemInfo<*>)?.validItem)

    fun bind(validItem: ValidItem<*>?) {
        val item = validItem?.legacyItem as? FeedItem
        actionBar?.visibility = if (showActionList && item != null) View.VISIBLE else View.GONE
        boundItem?.removeObserver(observer)
        boundItem = item
        if (item == null) return
        item.addObserver(observer)
        if (item.shouldFetchActivity(System.currentTimeMillis())) FlipboardManager.instance.fetchCommentary(item)
        likeButton?.apply {
            showLikes(this, item)
            if (isOverlay) setTextColor(context.getColorCompat(R.color.white))
            // A like takes effect at once and is taken back if the server refuses it.
            setOnClickListener {
                actionHandler.openItemActions(item, it)
                showLikes(this, item)
            }
        }
        shareButton?.setOnClickListener { actionHandler.openItemSocial(item) }
    }

    private fun showLikes(button: TextView, item: FeedItem) {
        button.isSelected = item.isLiked
        button.text = item.commentary.likeCount().toString()
    }
}
