package flipboard.gui.section.item

import flipboard.model.FeedItem

/** An item view that draws a page's pagebox (a module of suggestions the server put in the feed) and is handed it. */
interface PageboxView {
    fun setPagebox(pagebox: FeedItem?)
}
