package app.feed

/**
 * A feed row that holds an ad slot ([holder], the ad on its way to the feed).
 */
abstract class AdItem<T>(
    viewType: CardType.Type.ItemViewType,
    val holder: T,
    isFullPage: Boolean = false,
    allowShowTopDivider: Boolean = true,
    allowShowBottomDivider: Boolean = true,
) : PackageItem(viewType, isFullPage, allowShowTopDivider, allowShowBottomDivider) {
    /** How many rows the ad moved from the place the ad server asked for. */
    var drift: Int = 0
    val adHolder: T get() = holder
}
