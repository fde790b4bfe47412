package app.feed

import flipboard.model.FeedItem
import items.ValidItem

/**
 * Gives the feed's valid items as one list.
 */
internal interface FeedItemsProvider {
    val items: List<ValidItem<FeedItem>>
}

/** A row that carries a package of items (as the feed's helpers name it): its [FeedItemsProvider.getItems]. */
internal typealias ItemsPackage = FeedItemsProvider
