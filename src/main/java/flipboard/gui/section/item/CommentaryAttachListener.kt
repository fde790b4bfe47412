/*
 * Keeps the observer registered on the feed item only while the view is attached to a window.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem

internal class CommentaryAttachListener(
    private val item: FeedItem,
    private val observer: FeedItem.CommentaryChangedObserver
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(observer)
    }

    /**
     * Undoes the add made on attach.
     */
    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(observer)
    }
}
