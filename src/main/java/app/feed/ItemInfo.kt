package app.feed

import flipboard.model.FeedItem
import items.ValidItem

/**
 * A feed row that shows one item ([validItem]); [isInGroup] when it sits inside a package of items.
 */
abstract class ItemInfo<T : ValidItem<FeedItem>>(
    viewType: CardType.Type.ItemViewType,
    val validItem: T,
    val isInGroup: Boolean,
    isFullPage: Boolean = false,
) : PackageItem(viewType, isFullPage, true, true) {
    val item: T get() = validItem
}
