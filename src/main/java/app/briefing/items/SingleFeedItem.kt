package app.briefing.items

import flipboard.model.FeedItem

/**
 * A list item that wraps a single briefing [FeedItem].
 */
class SingleFeedItem(
        val feedItem: FeedItem,
        private val navFrom: String
) : ListItem()
