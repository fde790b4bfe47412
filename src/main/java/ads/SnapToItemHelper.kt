/*
 * Snap helper for horizontal RecyclerViews that aligns the snapped child's decorated start with
 * the list's start padding, where LinearSnapHelper would center it. RecyclerView's snapping calls
 * findSnapView to choose the target child, then calculateDistanceToFinalSnap to get the scroll to
 * it. Both share one lazily created horizontal OrientationHelper. A layout manager that cannot
 * scroll horizontally raises IllegalStateException, and non-linear managers in findSnapView fall
 * back to the base class.
 */
package ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

/**
 * Snaps items to the start of a horizontal LinearLayoutManager
 */
class SnapToItemHelper : LinearSnapHelper() {
    /**
     * Created from the first layout manager it is asked for and then reused, even if a different
     * layout manager is passed later.
     */
    private var orientationHelper: OrientationHelper? = null

    private val RecyclerView.LayoutManager.horizontalHelper: OrientationHelper
        get() {
            if (orientationHelper == null) {
                orientationHelper = OrientationHelper.createHorizontalHelper(this)
            }
            return orientationHelper!!
        }

    override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        // Index 0 holds the horizontal distance; index 1 stays 0 because only horizontal scrolling
        // is handled.
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, layoutManager.horizontalHelper)
        } else {
            // Any layout manager that cannot scroll horizontally is rejected here.
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        // Positive when the child starts after the padded start, so the list scrolls forward.
        // Example: decorated start 40 with padding 16 gives 24.
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) {
            if (layoutManager.canScrollHorizontally()) {
                findSnapView(layoutManager, layoutManager.horizontalHelper)
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        } else {
            super.findSnapView(layoutManager)
        }
    }

    /**
     * Picks the first visible child while at least half of its width still shows, otherwise the
     * child after it.
     */
    private fun findSnapView(layoutManager: RecyclerView.LayoutManager?, helper: OrientationHelper): View? {
        return if (layoutManager is LinearLayoutManager) {
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
            // Once the last item is fully visible, no snap view is returned, so the list can rest
            // at its end without being pulled back.
            val isLastItem = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
            when {
                firstVisibleItemPosition == RecyclerView.NO_POSITION || isLastItem -> null
                else -> {
                    val firstChild = layoutManager.findViewByPosition(firstVisibleItemPosition)
                    // With a measured width of 200, a visible end of 100 snaps to this child, while 99 moves on
                    // to the next position. The end must also be above 0.
                    if (helper.getDecoratedEnd(firstChild) >= helper.getDecoratedMeasurement(firstChild) / 2 && helper.getDecoratedEnd(firstChild) > 0) firstChild else {
                        // Otherwise the next item is snapped to, unless the last item is reached
                        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) null else layoutManager.findViewByPosition(
                                firstVisibleItemPosition + 1)
                    }
                }
            }
        } else {
            super.findSnapView(layoutManager)
        }
    }
}
