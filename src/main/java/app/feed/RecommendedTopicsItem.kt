package app.feed

import flipboard.model.FeedItem
import items.FeedItemWrapper

/** The topics a feed recommends to follow ([items], each a link to its topic), shown as the follow-discovery list. */
class RecommendedTopicsItem(
    val items: List<FeedItemWrapper<FeedItem>>,
) : PackageItem(CardType.Type.ItemViewType.FOLLOW_DISCOVERY, false, true, true)
