/*
 * Relays commentary-change notifications from a feed item to the social bar, which refreshes using
 * that item.
 */
package flipboard.gui.section.item

import flipboard.model.FeedItem

internal class CommentaryChangedListener(
    private val socialBar: ItemSocialBar
) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        socialBar.refreshCommentary(item)
    }
}
