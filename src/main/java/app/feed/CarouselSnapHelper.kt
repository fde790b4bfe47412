/*
 * Chooses a RecyclerView snap target by scanning the attached children, skipping any that the
 * canSnapToChild predicate rejects, and returning the one whose decorated center is nearest the
 * layout's center. Distances are always measured on the vertical axis through a cached
 * OrientationHelper. Fling-driven snapping is turned off, so only this nearest-child search
 * decides where scrolling settles.
 */
package app.feed

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import kotlin.math.abs

/**
 * Snap helper that only considers children accepted by canSnapToChild when
 * looking for the child closest to the center.
 */
class CarouselSnapHelper(private val canSnapToChild: (View) -> Boolean): LinearSnapHelper() {
    private var orientationHelper: OrientationHelper? = null

    /**
     * Returning false does not consume the fling, so RecyclerView runs its normal fling and
     * snapping happens only through findSnapView once scrolling stops.
     */
    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return false
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount: Int = layoutManager.childCount
        if (childCount == 0) {
            return null
        }
        val helper: OrientationHelper = getOrientationHelper(layoutManager)
        var closestChild: View? = null
        // With clipToPadding the center sits midway between the paddings, for example
        // startAfterPadding 20 and totalSpace 600 give 320; otherwise it is half of the helper's
        // end.
        val center: Int = if (layoutManager.clipToPadding) {
            helper.startAfterPadding + helper.totalSpace / 2
        } else {
            helper.end / 2
        }

        // Starting at Int.MAX_VALUE lets the first accepted child win, the strict comparison keeps
        // the earliest child on ties, and when no child passes the predicate the result stays
        // null.
        var absClosest = Int.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val childCenter: Int = helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2
                val absDistance: Int = abs(childCenter - center)

                /** if child center is closer than closestChild, set it to closestChild  */
                if (absDistance < absClosest) {
                    absClosest = absDistance
                    closestChild = child
                }
            }
        }
        return closestChild
    }
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        var orientationHelper = orientationHelper
        // The helper is rebuilt only when none is cached or a different layout manager is passed
        // in.
        if (orientationHelper == null || orientationHelper.layoutManager !== layoutManager) {
            orientationHelper = OrientationHelper.createVerticalHelper(layoutManager)
            this.orientationHelper = orientationHelper
        }
        return orientationHelper
    }
}
