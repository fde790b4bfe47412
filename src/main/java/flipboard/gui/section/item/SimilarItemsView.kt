/*
 * Shows a feed item view with a horizontally scrolling strip of similar stories beneath it.
 * setChildView adds the main item view, and bind builds the strip's adapter from the item's
 * similar items. onMeasure gives the strip its own height and the child the rest. onLayout stacks
 * the child above the strip and records the touch threshold that interception uses to leave swipes
 * over the strip to the list. Page offset changes activate or deactivate the enclosing page host.
 */
package flipboard.gui.section.item

import ads.findPageHost
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import paging.PageOffsetListener

class SimilarItemsView(context: Context) : MarginViewGroup(context), PageOffsetListener, FeedItemView {
    private val recyclerView by findView<RecyclerView>(R.id.similar_items_recycler_view)

    var adapter: SimilarStoriesAdapter? = null
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    private var childViewHolder: FeedItemView? = null
    /**
     * Updated in onLayout. DOWN and MOVE events at or beyond both thresholds are not intercepted,
     * so they reach the list.
     */
    private var minTouchY = 0
    private var minTouchX = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    /**
     * Scroll offsets are ignored, and returning false reports that.
     */
    override fun setScrollOffset(offset: Int): Boolean {
        return false
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item

        val context = context
        // An item without similar items binds an empty strip.
        val items = item.similarItems ?: emptyList()
        adapter = SimilarStoriesAdapter(context, section, items)
        recyclerView.layoutManager = LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        // Checking for an existing decoration stops each rebind from adding another spacer, which
        // would widen the gaps every time.
        if ((0 until recyclerView.itemDecorationCount).none { recyclerView.getItemDecorationAt(it) is HorizontalSpaceDecoration }) {
            recyclerView.addItemDecoration(SimilarItemsView.HorizontalSpaceDecoration(space))
        }
        recyclerView.adapter = adapter
    }

    override fun supportsAutoPlay(): Boolean = false

    override fun getView(): SimilarItemsView = this

    // Touches inside the similar items list are left to the list
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        val y = ev.y
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && x >= minTouchX && y >= minTouchY) {
            return false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE && x >= minTouchX && y >= minTouchY) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftMargin = paddingLeft
        val right = right - left - paddingRight
        val layoutHelper = MarginViewGroup.StackedLayoutHelper
        val topMargin = paddingTop
        val childHeight = layoutHelper.layoutAtTop(this.childViewHolder?.getView(), topMargin, leftMargin, right, Gravity.CENTER)
        layoutHelper.layoutAtTop(recyclerView, childHeight, leftMargin, right, Gravity.CENTER)
        // Computed from the bottom edge passed in and the strip's measured height.
        minTouchY = bottom - recyclerView.measuredHeight
        minTouchX = left
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // The view takes the full size it is offered, whatever the measure mode.
        setMeasuredDimension(measuredWidth, measuredHeight)
        measureChildWithZeroMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = MarginViewGroup.StackedLayoutHelper
        val childViewHeight = layoutHelper.getHeightWithMargins(recyclerView)
        // Example: 1200 px offered and a 300 px strip, margins included, leave exactly 900 px for
        // the child.
        val mainHeight = measuredHeight - childViewHeight
        measureChildWithZeroMargins(
                this.childViewHolder?.getView(),
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mainHeight, View.MeasureSpec.EXACTLY)
        )
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        if (active) {
            findPageHost(this).activate(false, false)
        } else {
            findPageHost(this).deactivate()
        }
        // The active flag is returned unchanged.
        return active
    }

    fun setChildView(childViewHolder: FeedItemView) {
        this.childViewHolder = childViewHolder
        // Each call adds another view, while measure and layout only use the most recent one.
        addView(childViewHolder.getView())
    }

    class HorizontalSpaceDecoration(
            private val horizontalSpace: Int
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Both sides get the space, so two neighbouring items end up 2 × horizontalSpace
            // apart.
            outRect.right = horizontalSpace
            outRect.left = horizontalSpace
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }
}
