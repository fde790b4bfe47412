package history

import flipboard.history.ViewHistoryEntity

/**
 * Reads and writes view history entries.
 */
interface ViewHistoryDao {

    suspend fun insertEntry(historyEntity: ViewHistoryEntity): Long

    /**
     * timeViewed is an absolute time; isNewerThan picks entries after it instead of before it.
     */
    suspend fun getEntriesBySearch(
        timeViewed: Long,
        isNewerThan: Boolean,
        searchString: String,
        limit: Int
    ): List<ViewHistoryEntity>

    suspend fun getEntries(
        timeViewed: Long,
        isNewerThan: Boolean,
        limit: Int
    ): List<ViewHistoryEntity>

}
