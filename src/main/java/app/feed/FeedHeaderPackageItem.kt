package app.feed

import items.CoverFeedItem
import flipboard.model.FeedItem

/**
 * A package item for feed headers built from a cover item, with flags for showing the author
 * follow button and for hiding brackets.
 */
class FeedHeaderPackageItem(
    coverItem: CoverFeedItem<FeedItem>,
    private val showAuthorFollowButton: Boolean,
    private val hideBrackets: Boolean
) : CoverPackageItem(CardType.Type.ItemViewType.FEED_HEADER_PACKAGE, coverItem) {

    /**
     * Plain getters over the constructor flags. Both values are fixed for the life of the item.
     */
    fun isHideBrackets(): Boolean {
        return hideBrackets
    }

    fun isShowAuthorFollowButton(): Boolean {
        return showAuthorFollowButton
    }
}
