/*
 * Defines the four grid row kinds, each tagged with the integer view type the adapter reports, and
 * the companion constants hold those same four values.
 */
package app.toc

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class MagazineGridItem(val type: Int) {

    class HeaderItem(val title: String) : MagazineGridItem(0)

    class MagazineTile(val magazine: Magazine) : MagazineGridItem(1)

    class BoardTile(val tocSection: TocSection) : MagazineGridItem(2)

    class PromoTile : MagazineGridItem(3)

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_TILE = 1
        const val VIEW_TYPE_BOARD = 2
        const val VIEW_TYPE_PROMO = 3
    }
}
