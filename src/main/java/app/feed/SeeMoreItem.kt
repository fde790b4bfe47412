/*
 * Package item of type SEE_MORE that holds its franchise item. It always reports hasMore and
 * tracks a selected flag that starts false.
 */
package app.feed

import flipboard.model.FeedItem
import items.FranchiseItemWrapper

/**
 * See more "card" item of a package.
 */
class SeeMoreItem
internal constructor(franchiseItem: FranchiseItemWrapper<FeedItem>) : PackageItem(CardType.Type.ItemViewType.SEE_MORE, false, true, true), Expandable, Selectable {

    val franchiseItem: FranchiseItemWrapper<FeedItem> = franchiseItem
    private var selected: Boolean = false

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override val hasMore: Boolean = true
}
