package app.feed

import flipboard.model.FeedItem
import items.ValidItem

/**
 * Gives the feed's valid items as one list.
 */
internal interface FeedItemsProvider {
    fun getItems(): List<ValidItem<FeedItem>>
}
