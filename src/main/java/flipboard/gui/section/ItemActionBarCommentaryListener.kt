/*
 * Rebinds the given item action bar whenever a feed item's commentary changes, posting the rebind
 * onto the main thread.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class ItemActionBarCommentaryListener(private val itemActionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnMainFunction {
            itemActionBar.bind(item)
        }
    }
}
