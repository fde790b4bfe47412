package app.customfeed.ui

import com.flipboard.customFeed.WebDomainHistory

/**
 * Every method suspends, so calls must come from a coroutine.
 */
interface HistoryDao {
    suspend fun findBySourceDomain(sourceDomain: String): List<WebDomainHistory>

    suspend fun getRecent(limit: Int): List<WebDomainHistory>

    suspend fun insert(historyEntity: WebDomainHistory): Long
}
