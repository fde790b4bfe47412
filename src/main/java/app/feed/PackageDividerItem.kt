/*
 * Package item for the DIVIDER view type: not full page, with no top or bottom divider.
 */
package app.feed

class PackageDividerItem(val isBrandSafetyOk: Boolean = false) : PackageItem(
    CardType.Type.ItemViewType.DIVIDER,
    false,
    false,
    false
)
