package flipboard.history

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import items.ValidItem

/**
 * The table of the reading history (`view_history`): one row per item read, with when it was read
 * (seconds since the epoch) and the item as JSON. [ViewHistoryEntity] is the same row as the DAO
 * reads and writes it.
 */
@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
class ViewHistoryItem(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "time_viewed")
    val timeViewedSeconds: Long,
    @ColumnInfo(name = "valid_item")
    val validItem: ValidItem<FeedItem>,
    @ColumnInfo(name = "title", defaultValue = "NULL")
    val title: String?,
    @ColumnInfo(name = "publisher_name", defaultValue = "NULL")
    val publisherName: String?,
    @ColumnInfo(name = "domain_name", defaultValue = "NULL")
    val domainName: String?,
    @ColumnInfo(name = "item_type", defaultValue = "''")
    val type: String,
)
