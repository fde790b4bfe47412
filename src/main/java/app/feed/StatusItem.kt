/*
 * Wraps a status post as a feed row. typeFor picks the card view type from the optional embedded
 * content and the size. The fields expose the status text, section links, an embedded content
 * model and a numbered label.
 */
package app.feed

import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import items.FeedItemWrapper
import items.StatusContentItem
import items.ValidItem

class StatusItem (
        val statusItem: StatusContentItem<FeedItem>,
        contentItem: ValidItem<FeedItem>?,
        size: ValidItem.Size,
        private val itemNumber: Int?,
        isInGroup: Boolean
) : ItemInfo<ValidItem<FeedItem>> (
        typeFor(size, contentItem),
        contentItem ?: statusItem,
        isInGroup
) {
    companion object {
        fun typeFor(size: ValidItem.Size, contentItem: ValidItem<FeedItem>?): CardType.Type.ItemViewType {
            // contentItem?.service must equal "flipboard", so a null contentItem never yields the
            // compose type.
            if ((contentItem == null || contentItem is StatusContentItem<*>) && ConfigSettingsLoader.getConfig().enableVenetiaNotes &&
                    contentItem?.service == "flipboard"
                ) {
                return CardType.Type.ItemViewType.ITEM_STATUS_COMPOSE
            } else {
                return if (contentItem is FeedItemWrapper) {
                    CardType.Type.ItemViewType.ITEM_STATUS_SECTION
                } else if ((if (size == ValidItem.Size.Undefined) CardType.DefaultSize.size() else size) == ValidItem.Size.Small) {
                    CardType.Type.ItemViewType.ITEM_STATUS_SMALL
                } else {
                    CardType.Type.ItemViewType.ITEM_STATUS_MEDIUM
                }
            }
        }
    }

    val contentModel: EmbeddedItem? = contentItem?.let { EmbeddedItem(it) }
    val statusText: String? = statusItem.text
    /**
     * For example, itemNumber 3 gives "3.", and null gives no label.
     */
    val numberLabel: String? = itemNumber?.let { "$it." }
    val sectionLinks = statusItem.sectionLinks
}
