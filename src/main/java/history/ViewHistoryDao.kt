/*
 * Room DAO over the view_history table: one replacing insert and two time-bounded queries, newest
 * first, one of them with a substring filter.
 */
package history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import flipboard.history.ViewHistoryEntity
import flipboard.history.ViewHistoryItem

/**
 * Reads and writes view history entries.
 */
@Dao
interface ViewHistoryDao {

    /** An item read again replaces its earlier row. */
    @Insert(entity = ViewHistoryItem::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(historyEntity: ViewHistoryEntity): Long

    /**
     * A true isNewerThan keeps rows strictly after timeViewed, otherwise strictly before. Because
     * the order stays descending under LIMIT, newer-than returns the newest rows: timeViewed 100,
     * rows 101 to 500 and limit 2 give 500 and 499. The search text matches anywhere in title,
     * publisher or domain.
     */
    @Query("SELECT * FROM view_history WHERE ((:isNewerThan AND time_viewed > :timeViewed) OR (NOT :isNewerThan AND time_viewed < :timeViewed)) AND (title LIKE '%' || :searchString || '%' OR publisher_name LIKE '%' || :searchString || '%' OR domain_name LIKE '%' || :searchString || '%') ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun getEntriesBySearch(
        timeViewed: Long,
        isNewerThan: Boolean,
        searchString: String,
        limit: Int
    ): List<ViewHistoryEntity>

    /**
     * Same time window and ordering as getEntriesBySearch, without the text filter.
     */
    @Query("SELECT * FROM view_history WHERE ((:isNewerThan AND time_viewed > :timeViewed) OR (NOT :isNewerThan AND time_viewed < :timeViewed)) ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun getEntries(
        timeViewed: Long,
        isNewerThan: Boolean,
        limit: Int
    ): List<ViewHistoryEntity>

}
