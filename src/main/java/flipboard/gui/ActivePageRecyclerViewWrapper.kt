package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A feed list under pull-to-refresh, with the floating ad views laid over it by
 * [floatingViewCoordinator].
 */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    val recyclerView = RecyclerView(context).apply { id = generateViewId() }

    val swipeRefreshLayout = SwipeRefreshLayout(context).apply {
        addView(recyclerView, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    init {
        addView(swipeRefreshLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * A row that heads the list (a profile's, a magazine's or a topic's header), the header whose
     * scrolling away [setOnHeaderViewVisibilityChange] reports.
     */
    interface ActivePageHolder

    /** Made after the list has its layout manager (see [initialize]). */
    lateinit var floatingViewCoordinator: FloaterManager
        private set

    /**
     * [listener] hears how far (in pixels) the list has scrolled its header (its first row) away,
     * each time the list scrolls.
     */
    fun setOnHeaderViewVisibilityChange(listener: (Int) -> Unit) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                listener(recyclerView.computeVerticalScrollOffset())
            }
        })
    }

    /**
     * Call once the list has its adapter and layout manager: lays the floating views over it and
     * shows them.
     */
    fun initialize() {
        floatingViewCoordinator = FloaterManager(this, recyclerView)
        floatingViewCoordinator.setFloatersVisible(true)
    }
}
