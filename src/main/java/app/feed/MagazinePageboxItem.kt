package app.feed

/** A recommendation of magazines in a section's feed (a "pagebox"): the [magazines]' tiles under the item's [title]. */
internal class MagazinePageboxItem(
    val magazines: List<SectionItemModel>,
    val title: String?,
) : PackageItem(CardType.Type.ItemViewType.PAGEBOX_MAGAZINES, false, true, true)
