package app.feed

import flipboard.model.FeedItem
import items.ValidItem

/** A carousel of tiles (the items of a group the feed brings) under the group's [title] and [description]. */
class FranchiseCarouselPackageItem(
    override val items: List<ValidItem<FeedItem>>,
    val title: String?,
    val description: String?,
) : PackageItem(CardType.Type.ItemViewType.FRANCHISE_CAROUSEL, false, true, true), FeedItemsProvider
