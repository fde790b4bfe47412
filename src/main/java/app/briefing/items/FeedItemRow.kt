/*
 * Briefing list entry that wraps a feed item with its group title, a navigation origin string and
 * a view type.
 */
package app.briefing.items

import flipboard.model.FeedItem

class FeedItemRow(
    val feedItem: FeedItem,
    val groupTitle: String,
    val navFrom: String,
    itemViewType: Int
) : BriefingItem(itemViewType)
