package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore when the last visible position gets within visibleThreshold of the item count,
 * then waits until the count grows before calling it again.
 */
class EndlessScrollListener(private val layoutManager: RecyclerView.LayoutManager, private val onLoadMore: () -> Unit)
    : RecyclerView.OnScrollListener() {
    private val visibleThreshold = 5 // The minimum amount of items to have below your current scroll position before loading more.
    private var currentPage = 0 // The current offset index of data you have loaded
    private val startingPageIndex = 0
    private var previousTotal = 0 // The total number of items in the dataset after the last load
    private var loading = false // True if we are still waiting for the last set of data to load.

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // Any other layout manager is treated as position 0.
        val lastVisibleItemPosition: Int = when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                // get maximum element within the list
                lastVisibleItemPositions.maxOrNull() ?: 0

            }

            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> 0
        }

        val totalItemCount = layoutManager.itemCount;

        // If the total item count is lower than the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotal) {
            currentPage = startingPageIndex
            previousTotal = totalItemCount
            if (totalItemCount == 0) {
                // An emptied list keeps loading true, so nothing is requested until items arrive.
                loading = true
            }
        }

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // For example, with 20 items and position 16 visible, 16 + 5 = 21 > 20, so a load
            // starts.
            loading = true;
            currentPage++
            onLoadMore();
        }
    }

    // Resets the paging state
    fun reset() {
        // Once any items exist, the next scroll clears loading and may call onLoadMore in the same
        // pass.
        currentPage = startingPageIndex;
        previousTotal = 0;
        loading = true;
    }
}
