/*
 * PagingSource that pages view history from ViewHistoryDao. It puts the load direction in the sign
 * of a Long view-time key and uses the search query whenever a search string is set.
 */
package history

import flipboard.history.ViewHistoryEntity
import androidx.paging.PagingSource
import androidx.paging.PagingState

/**
 * Pages data for view history to load more items
 */
internal class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private var searchString: String?
) : PagingSource<Long, ViewHistoryEntity>() {

    /**
     * Keys are view times: a negative key loads entries newer than its absolute value, a positive key older ones.
     */
    override suspend fun load(params: LoadParams<Long>): LoadResult<Long, ViewHistoryEntity> {
        try {
            // With no key, the first load uses -1, meaning newer than 1, which yields the newest
            // entries.
            val timeViewedSeconds = params.key ?: -1L
            val search = searchString
            val isNewerThan = timeViewedSeconds < 0L
            val removeSign = if (isNewerThan) timeViewedSeconds * -1 else timeViewedSeconds
            val viewHistoryEntries: List<ViewHistoryEntity> = if (search == null) {
                viewHistoryDao.getEntries(removeSign, isNewerThan, params.loadSize)
            } else {
                viewHistoryDao.getEntriesBySearch(removeSign, isNewerThan, search, params.loadSize)
            }
            val first = viewHistoryEntries.firstOrNull()
            val last = viewHistoryEntries.lastOrNull()
            // prevKey negates the first (newest) row's time, so a prepend asks for newer rows.
            // nextKey is the last row's time, so an append asks for older rows: rows 900 to 700
            // give -900 and 700. An empty page gives null keys, which ends paging both ways.
            return LoadResult.Page(
                viewHistoryEntries,
                first?.let { it.timeViewedSeconds * -1 },
                last?.timeViewedSeconds
            )
        } catch (exception: Exception) {
            return LoadResult.Error(exception)
        }
    }

    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? = -1L

}
