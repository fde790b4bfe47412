/*
 * Drives drag-to-reorder of a RecyclerView's rows through ItemTouchHelper, with swiping switched
 * off. Rows move only along the layout manager's axis, and only rows the adapter accepts may be
 * dragged or dropped over. Each onMove keeps the drag's start position and the latest dragged and
 * target holders. clearView then reports the whole drag once and resets that state for the next
 * drag.
 */
package touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the rows of a list be dragged to another place: the adapter says which rows may be dragged,
 * moves them as they pass others and hears where a drag ended (from where, to where).
 */
class ItemTouchCallback(
        private val adapter: Adapter,
        private val layoutManager: LinearLayoutManager,
        private val longPressDrag: Boolean
) : ItemTouchHelper.Callback() {
    /**
     * NO_POSITION means no drag is under way; only the first onMove of a drag sets it.
     */
    private var dragFrom = RecyclerView.NO_POSITION
    private var dragged: RecyclerView.ViewHolder? = null
    private var target: RecyclerView.ViewHolder? = null

    interface Adapter {
        fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onSwiped(position: Int)
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
        fun onDragFinished(fromIndex: Int, draggedViewHolder: RecyclerView.ViewHolder?, toIndex: Int, targetViewHolder: RecyclerView.ViewHolder?)
    }

    override fun isLongPressDragEnabled() = longPressDrag

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val directions = if (layoutManager.orientation == RecyclerView.VERTICAL) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        } else {
            ItemTouchHelper.START or ItemTouchHelper.END
        }
        // The second argument, 0, allows no swipe directions; a row the adapter refuses gets no
        // drag directions either.
        return makeMovementFlags(if (adapter.canDragViewHolder(viewHolder)) directions else 0, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
            adapter.canDragViewHolder(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only the first move of a drag records its start, so a row dragged from 2 past 3 to 4
        // reports 2 as its start, not 3.
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.adapterPosition
        dragged = viewHolder
        this.target = target
        adapter.onItemMove(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = adapter.onSwiped(viewHolder.adapterPosition)

    /** A drag that moved the row ends with where it started and where it was dropped. */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = dragFrom
        val to = viewHolder.adapterPosition
        // A drag that ends where it began, or whose row has no adapter position, reports nothing.
        if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
            adapter.onDragFinished(from, dragged, to, target)
        }
        // Cleared after every drag, reported or not, so the next drag records its own start.
        dragFrom = RecyclerView.NO_POSITION
        dragged = null
        target = null
    }
}
