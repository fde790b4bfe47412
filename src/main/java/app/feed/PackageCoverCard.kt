/*
 * Condensed package header card built from a cover item.
 */
package app.feed

import app.feed.CardType.Type.ItemViewType as ViewType

import flipboard.model.FeedItem

import items.CoverFeedItem

class PackageCoverCard(
        coverItem: CoverFeedItem<FeedItem>,
        val showAuthorFollowButton: Boolean
) : CoverPackageItem(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    /**
     * True whenever the underlying legacy item has any verified type set.
     */
    val verified = coverItem.legacyItem.verifiedType != null
}
