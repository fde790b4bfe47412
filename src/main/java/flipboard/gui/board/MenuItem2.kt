/*
 * Menu rows are either a title from a resource id or a section with its favorite flag.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class MenuItem2 {

    class TitleItem(val titleRes: Int) : MenuItem2()

    class FavoriteSectionItem(val section: Section, val isFavorite: Boolean) : MenuItem2()
}
