/*
 * Stand-in for the Paging library (androidx.paging: paging-common and paging-runtime), which the registry here does
 * not serve. A paging source loads one page per key; the pager hands its data to an adapter, which shows the pages
 * loaded so far, loads the first on submit and the next one when its last item is bound. Only what the reading
 * history calls.
 */
package androidx.paging

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

abstract class PagingSource<Key : Any, Value : Any> {
    /** The key of the page to load (null for the first) and how many items it should hold. */
    class LoadParams<Key : Any>(val key: Key?, val loadSize: Int)

    sealed class LoadResult<Key : Any, Value : Any> {
        data class Page<Key : Any, Value : Any>(val data: List<Value>, val prevKey: Key?, val nextKey: Key?) : LoadResult<Key, Value>()
        data class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()
    }

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>

    abstract fun getRefreshKey(state: PagingState<Key, Value>): Key?
}

/** The pages loaded so far. */
class PagingState<Key : Any, Value : Any>(val pages: List<PagingSource.LoadResult.Page<Key, Value>>, val anchorPosition: Int?)

class PagingConfig(val pageSize: Int)

/** The items an adapter shows at one moment. */
class ItemSnapshotList<T>(val items: List<T>)

/** One generation of paged data: a source to load it from (none for empty data). */
class PagingData<T : Any> internal constructor(
    internal val config: PagingConfig,
    internal val newSource: (() -> PagingSource<Any, T>)?,
) {
    companion object {
        fun <T : Any> empty(): PagingData<T> = PagingData(PagingConfig(0), null)
    }
}

class Pager<Key : Any, Value : Any>(config: PagingConfig, pagingSourceFactory: () -> PagingSource<Key, Value>) {
    @Suppress("UNCHECKED_CAST")
    val flow: Flow<PagingData<Value>> = flowOf(PagingData(config) { pagingSourceFactory() as PagingSource<Any, Value> })
}

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder>(
    @Suppress("unused") private val diffCallback: DiffUtil.ItemCallback<T>,
) : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<T>()
    private var data: PagingData<T>? = null
    private var source: PagingSource<Any, T>? = null
    private var nextKey: Any? = null
    private var loading = false
    private var scope: CoroutineScope? = null

    /** Shows [pagingData] from its first page on, loaded in [lifecycle]'s scope. */
    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) {
        scope = lifecycle.coroutineScope
        data = pagingData
        refresh()
    }

    /** Loads the current data again from its first page. */
    fun refresh() {
        val current = data ?: return
        items.clear()
        nextKey = null
        notifyDataSetChanged()
        val newSource = current.newSource?.invoke()
        source = newSource
        if (newSource != null) loadPage(newSource, null, current.config.pageSize)
    }

    private fun loadPage(from: PagingSource<Any, T>, key: Any?, pageSize: Int) {
        loading = true
        scope?.launch {
            val result = from.load(PagingSource.LoadParams(key, pageSize))
            if (source !== from) return@launch
            loading = false
            if (result is PagingSource.LoadResult.Page) {
                val start = items.size
                items.addAll(result.data)
                nextKey = result.nextKey
                notifyItemRangeInserted(start, result.data.size)
            }
        }
    }

    /** The item at [position]; binding the last one loads the next page. */
    protected fun getItem(position: Int): T? {
        val from = source
        val key = nextKey
        if (position == items.size - 1 && !loading && from != null && key != null) loadPage(from, key, data?.config?.pageSize ?: 0)
        return items.getOrNull(position)
    }

    fun snapshot(): ItemSnapshotList<T> = ItemSnapshotList(items.toList())

    override fun getItemCount(): Int = items.size
}
