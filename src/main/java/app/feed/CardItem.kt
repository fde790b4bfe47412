package app.feed

import flipboard.model.FeedItem
import items.ValidItem

/**
 * An item card that the user can select (a section tile in a picker row): an [ItemInfo] that keeps
 * its selected state.
 */
abstract class CardItem<T : ValidItem<FeedItem>>(
    viewType: CardType.Type.ItemViewType,
    item: T,
    isInGroup: Boolean,
) : ItemInfo<T>(viewType, item, isInGroup), SelectableCard
