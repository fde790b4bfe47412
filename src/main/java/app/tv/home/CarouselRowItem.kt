/*
 * Carries one carousel row's feed items, its section id and its row view type.
 */
package app.tv.home

import items.ItemContainer
import flipboard.model.FeedItem

class CarouselRowItem(
        val items: List<ItemContainer<FeedItem>>,
        val sectionId: String,
        viewType: TvContentAdapter.ViewType
) : HomeItem(viewType)
