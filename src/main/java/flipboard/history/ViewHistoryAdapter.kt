/*
 * Shows paged view-history entries in a RecyclerView, inflating the same tiny generic layout for
 * every row and binding each loaded entry to a holder that shares the given action handler and
 * section. The layout manager passed in is read only to work out which loaded entries are
 * currently on screen.
 */
package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.service.Section
import history.ViewHistoryViewHolder
import androidx.paging.PagingDataAdapter

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) : PagingDataAdapter<flipboard.history.ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.diffCallback) {

    /**
     * Returns the currently visible items based on the RecyclerView state, plus the given number
     * of extra items on each side
     */
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val itemCount = itemCount
        if (itemCount == 0) {
            return emptyList()
        }
        // Both ends are clamped into 0..itemCount-1, which also covers a layout manager reporting
        // -1 when nothing is laid out. For example, with first visible 3, last visible 7,
        // threshold 2 and 20 items, from is 1 and to is 9.
        val from = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(
            0,
            itemCount - 1
        )
        val to = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(
            0,
            itemCount - 1
        )
        // subList's end index is exclusive, so to + 1 keeps the last clamped position: the example
        // above yields nine entries.
        return snapshot().items.subList(from, to + 1)
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        // getItem returns null for a placeholder that has not loaded yet, and the holder is then
        // left unbound.
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.generic_item_tiny,
            parent,
            false
        )
        return ViewHistoryViewHolder(
            itemView,
            actionHandler,
            section
        )
    }
}
