package app.feed

/**
 * An ad row that stands like an item card between the feed's items; [isFullBleed] ads take the whole page.
 */
abstract class AdPackageItem<T>(
    viewType: CardType.Type.ItemViewType,
    holder: T,
    val isFullBleed: Boolean = false,
) : AdItem<T>(viewType, holder, isFullBleed)
