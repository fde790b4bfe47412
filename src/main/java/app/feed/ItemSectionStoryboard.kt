/*
 * Item info for the section-storyboard view type that copies fields from the wrapped feed item at
 * construction. Topic items get a formatted topic-header title, and sourceItem prefers the item it
 * refersTo.
 */
package app.feed

import app.feed.CardType.Type.ItemViewType
import flipboard.model.FeedItem
import flipboard.model.Image

import ads.formatTopicHeader

import items.FeedItemWrapper

class ItemSectionStoryboard(item: FeedItemWrapper<FeedItem>, isInGroup: Boolean) :
    ItemInfo<FeedItemWrapper<FeedItem>>(ItemViewType.ITEM_SECTION_STORYBOARD, item, isInGroup, false) {

    private val validImage = item.validImage
    private val subtitle: CharSequence? =
        (if (item.type == "topic") item.title?.formatTopicHeader() else item.title)
    private val itemId = item.itemId
    private val thumbnail = item.thumbnail
    val sectionTileImage: Image? = item.feedItem.section?.tileImage

    val sourceItem: FeedItem = item.feedItem.refersTo ?: item.feedItem
}
