package app.feed

/**
 * Represents data layer content for a package item in a section presentation.
 */
sealed class PackageItem(
    val viewType: CardType.Type.ItemViewType,
    val isFullPage: Boolean,
    val allowShowTopDivider: Boolean,
    val allowShowBottomDivider: Boolean,
)
