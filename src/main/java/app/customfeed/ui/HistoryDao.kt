package app.customfeed.ui

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.flipboard.customFeed.WebDomainHistory

/**
 * Every method suspends, so calls must come from a coroutine.
 */
@Dao
interface HistoryDao {
    @Query("SELECT * FROM WebDomainHistory WHERE sourceDomain = :sourceDomain")
    suspend fun findBySourceDomain(sourceDomain: String): List<WebDomainHistory>

    /** The last written entries first: an insert replaces the domain's row, so it becomes the newest. */
    @Query("SELECT * FROM WebDomainHistory ORDER BY rowid DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<WebDomainHistory>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(historyEntity: WebDomainHistory): Long
}
