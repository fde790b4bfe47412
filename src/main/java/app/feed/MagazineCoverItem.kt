package app.feed

import flipboard.model.FeedItem
import items.CoverFeedItem

/**
 * The cover for a magazine.
 *
 * @property shouldSuppressMagazineSectionCoverImage if true the cover image should not be shown
 */
class MagazineCoverItem(coverItem: CoverFeedItem<FeedItem>, val shouldSuppressMagazineSectionCoverImage: Boolean) :
    CoverPackageItem(CardType.Type.ItemViewType.FEED_HEADER_MAGAZINE, coverItem)
