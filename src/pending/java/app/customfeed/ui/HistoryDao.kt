package app.customfeed.ui

/**
 * Every method suspends, so calls must come from a coroutine.
 */
interface HistoryDao {
    suspend fun findBySourceDomain(sourceDomain: String): List<HistoryEntity>

    suspend fun getRecent(limit: Int): List<HistoryEntity>

    suspend fun insert(historyEntity: HistoryEntity): Long
}
