package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that shows one feed item on a section page.
 */
interface FeedItemView {
    fun getView(): View

    fun getItem(): FeedItem?

    /** Shows [item] of [section]; [previousSection] is the section the user came from, if any. */
    fun bind(previousSection: Section?, section: Section, item: FeedItem)

    /** Moves the content by the page's scroll offset; false when the view does not apply it. */
    fun setScrollOffset(offset: Int): Boolean = false

    /** Moves the content below a header [topOffset] high; false when the view keeps its place. */
    fun setContentTopPadding(topOffset: Int): Boolean = false

    /** Whether the view fills its page edge to edge (no page margins). */
    fun isFullBleed(): Boolean = false

    /** Whether the view plays its media by itself when shown. */
    fun supportsAutoPlay(): Boolean = false
}
