package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The attribution line of an item's action bar: who brought the item into the feed. It picks the
 * item whose text the bar shows as its caption.
 */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet?) : AttributionSmall(context, attrs) {
    /**
     * Shows the flip that brought [item] into [section] (or the item itself when none did); the
     * flip is the caption's item, unless the server hides its caption.
     */
    fun attributionFor(section: Section, item: FeedItem): FeedItem? {
        val flip = item.flipAttributionItem
        bind(section, flip ?: item)
        return flip?.takeUnless { item.hideCaptionInAttribution }
    }

    /** Shows the author of a status; the status that shares another item is the caption's item. */
    fun statusAttribution(section: Section, item: FeedItem): FeedItem? {
        bind(section, item)
        return if (item.isAttributionTweet) item.refersTo else item
    }
}
