package notification

import flipboard.model.FeedItem

/**
 * A row in the notification list. Only ITEM rows carry a FeedItem; header, load-more and error
 * rows leave item null.
 */
class NotificationListItem(
    val type: ViewType,
    val item: FeedItem? = null
) {
    enum class ViewType {
        ITEM,
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        /** Keep at the end. Its position gives the number of view types declared before it. */
        TYPE_COUNT
    }

    companion object Factory {
        fun createItem(feedItem: FeedItem): NotificationListItem {
            return NotificationListItem(ViewType.ITEM, feedItem)
        }

        /**
         * Each read builds a new instance, so two reads never return the same object.
         */
        val loadMore: NotificationListItem
            get() = NotificationListItem(ViewType.LOAD_MORE)

        val networkError: NotificationListItem
            get() = NotificationListItem(ViewType.NETWORK_ERROR)
    }
}
