package flipboard.history

import android.text.format.DateUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import items.FeedItemWrapper
import items.ItemContainer
import items.PostItem
import items.ValidItem

/**
 * An entry stored in the view history database.
 */
data class ViewHistoryEntity(
    val id: String,
    @ColumnInfo(name = "time_viewed")
    val timeViewedSeconds: Long,
    @ColumnInfo(name = "valid_item")
    val validItem: ValidItem<FeedItem>,
    val title: String?,
    @ColumnInfo(name = "publisher_name")
    val publisherName: String?,
    @ColumnInfo(name = "domain_name")
    val domainName: String?,
    @ColumnInfo(name = "item_type")
    val type: String
) {
    companion object {

        /**
         * Returns a view history entity for the given feed item, or null if the item can't be stored.
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            // Only PostItem, FeedItemWrapper and ItemContainer are kept, so any other item type,
            // or a failed toValidItem, yields null and nothing is stored. The view time is whole
            // seconds, e.g. 12_345 ms becomes 12.
            return feedItem.toValidItem(false)?.let { item ->
                if (item is PostItem || item is FeedItemWrapper || item is ItemContainer) {
                    item
                } else {
                    null
                }
            }?.let { item ->
                ViewHistoryEntity(
                    item.id,
                    System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS,
                    item,
                    ViewHistoryHelper.getItemTitle(item),
                    ViewHistoryHelper.getPublisherName(item),
                    item.domainName,
                    item.itemType
                )
            }
        }

        /**
         * Item callback for the Recycler View diffing algorithm
         */
        val diffCallback = object : DiffUtil.ItemCallback<flipboard.history.ViewHistoryEntity>() {
            // This compares by id, so the same entry loaded again is matched and updated in
            // place rather than replaced.
            override fun areItemsTheSame(
                oldItem: flipboard.history.ViewHistoryEntity,
                newItem: flipboard.history.ViewHistoryEntity
            ) = oldItem.id == newItem.id

            // Data class equality compares every constructor field, including the view time.
            override fun areContentsTheSame(
                oldItem: flipboard.history.ViewHistoryEntity,
                newItem: flipboard.history.ViewHistoryEntity
            ) = oldItem == newItem
        }
    }
}
