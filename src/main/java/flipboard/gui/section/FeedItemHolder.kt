package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Wrapper holding a [FeedItem].
 */
class FeedItemHolder(val item: FeedItem)
