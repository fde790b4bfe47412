package app.feed

/**
 * Divider row. It is never full page and allows neither a top nor a bottom divider.
 */
class PackageDividerItem(override val isBrandSafetyOk: Boolean = false) : PackageItem(
    ItemViewTypes.ViewTypes.ViewType.DIVIDER,
    false,
    false,
    false
), Selectable
