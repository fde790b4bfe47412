/*
 * Feed card of view type ITEM_INTRO that copies the item key and its section link fields once, at
 * construction.
 */
package app.feed

import app.feed.CardType.Type.ItemViewType as ViewType

import com.flipboard.data.models.ValidSectionLink

import flipboard.model.FeedItem

import items.StatusContentItem

class ItemIntroCard(item: StatusContentItem<FeedItem>) : ItemInfo<StatusContentItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {
    val itemKey: String? = item.key
    /**
     * Null whenever the item has no link.
     */
    val sectionTitle: String? = item.link?.title
    val sectionId: String? = item.link?.remoteId
    val sectionLink: ValidSectionLink? = item.link
}
