package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Lays [view] out and draws it again, on the main thread, when the commentary of the item it is
 * added to changes (a like or comment shown beside the attribution).
 */
internal class ItemObserver(private val view: View) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnMainFunction {
            view.requestLayout()
            view.invalidate()
        }
    }
}
