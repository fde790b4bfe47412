package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/**
 * A tap that opens an item's action menu (the overflow menu), anchored at the view tapped.
 */
sealed class ItemActionEvent {
    /**
     * The menu for item, anchored at targetView; the flags say which actions it offers (like, flip
     * into a magazine, share), whether it opens from the item's detail page, and whether its share
     * sheet offers flipping.
     */
    class ItemActionArgs @JvmOverloads constructor(
        val item: FeedItem,
        val targetView: View,
        val canLike: Boolean = true,
        val canFlipboard: Boolean = true,
        val canShare: Boolean = true,
        val fromDetailPage: Boolean = false,
        val shareShowFlipboard: Boolean = true,
        val isTablet: Boolean = false,
        val shouldShowPublicationCenter: Boolean = false,
        val shouldShowCommentComposeCard: Boolean = false,
        val shouldIncludeCommentFeed: Boolean = false,
    ) : ItemActionEvent()
}
