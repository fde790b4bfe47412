package app.search

import flipboard.model.FeedItem
import flipboard.service.Section
import ja.o_2

/**
 * A single result item of type 9
 *
 * @param section the source [Section] for this item
 * @param postItem an [o_2] of the [FeedItem] for this section
 */
class FeedSectionItem(
        val section: Section,
        val postItem: o_2<FeedItem>)
    : SearchListItem(9)
