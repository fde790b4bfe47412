package app.briefing.items

import flipboard.model.FeedItem

/**
 * A group of [FeedItem]s shown together with the given view type.
 */
class FeedItemGroup(
        val feedItems: MutableList<FeedItem>,
        val navFrom: String,
        itemViewType: Int
) : BriefingItem(itemViewType)
