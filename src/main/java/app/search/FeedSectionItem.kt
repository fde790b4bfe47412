package app.search

import flipboard.model.FeedItem
import flipboard.service.Section
import items.ValidItem

/**
 * A single result item of type 9
 *
 * @param section the source [Section] for this item
 * @param postItem a [ValidItem] of the [FeedItem] for this section
 */
class FeedSectionItem(
        val section: Section,
        val postItem: ValidItem<FeedItem>)
    : SearchListItem(9)
