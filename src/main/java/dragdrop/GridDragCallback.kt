/*
 * Drives an ItemTouchHelper over a grid: it sets the allowed drag directions for each item,
 * forwards every step of a drag to the adapter, and reports the whole move on release. onMove
 * records the first start position and the latest dragged and target holders. clearView takes and
 * resets them, calls onDragCleared, and calls onDrop only when the item ended somewhere new.
 */
package dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the items of a grid be dragged to another place: the adapter says which ones may be, moves
 * them as they pass others and hears where a drag ended (from where, to where).
 */
class GridDragCallback(
        private val adapter: DragAdapter,
        private val layoutManager: GridLayoutManager,
        private val longPressDrag: Boolean
) : ItemTouchHelper.Callback() {
    private var dragFrom = RecyclerView.NO_POSITION
    private var dragged: RecyclerView.ViewHolder? = null
    private var target: RecyclerView.ViewHolder? = null

    interface DragAdapter {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
        fun onDragCleared(position: Int)
        fun onDrop(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
    }

    override fun isLongPressDragEnabled() = longPressDrag

    override fun isItemViewSwipeEnabled() = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // With more than one column, items may also move sideways; a single column allows only up
        // and down.
        val directions = if (layoutManager.spanCount > 1) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        // Items the adapter refuses get no drag directions, and swiping is never allowed.
        return makeMovementFlags(if (adapter.canDrag(viewHolder)) directions else 0, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = adapter.canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only the first move of a drag sets the start, so later moves keep the original position;
        // clearView resets it for the next drag.
        if (dragFrom == RecyclerView.NO_POSITION) dragFrom = viewHolder.adapterPosition
        dragged = viewHolder
        this.target = target
        adapter.onItemMoved(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = dragFrom
        val draggedHolder = dragged
        val targetHolder = target
        dragFrom = RecyclerView.NO_POSITION
        dragged = null
        target = null
        adapter.onDragCleared(viewHolder.adapterPosition)
        // No drop is reported when the drag never moved an item or ended back at its starting
        // position.
        if (from != RecyclerView.NO_POSITION && draggedHolder != null && targetHolder != null && from != draggedHolder.adapterPosition) {
            adapter.onDrop(from, draggedHolder, draggedHolder.adapterPosition, targetHolder)
        }
    }
}
