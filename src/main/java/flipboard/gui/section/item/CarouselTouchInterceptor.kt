/*
 * Wraps one scrollable child that sits somewhere below a ViewPager2 and decides, gesture by
 * gesture, whether the ancestors may take the touch stream. For every event passed to
 * onInterceptTouchEvent it finds the nearest ViewPager2 ancestor and checks whether the child can
 * scroll along that pager's orientation. On down it claims the gesture. On move it releases or
 * keeps the claim, based on the dominant drag axis and whether the child can still scroll that
 * way. It never intercepts events itself: the FrameLayout result is returned unchanged.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class CarouselTouchInterceptor(context: Context) : FrameLayout(context) {
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * A positive delta (finger moving right or down) becomes direction -1, asking whether the
     * child can scroll back toward its start. With no child the answer is false.
     */
    private fun canScrollInOrientation(orientation: Int, delta: Float): Boolean {
        val direction = -Math.signum(delta).toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> getChild()?.canScrollHorizontally(direction) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> getChild()?.canScrollVertically(direction) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    private fun getChild(): View? {
        return if (childCount > 0) getChildAt(0) else null
    }

    /**
     * Climbs View parents until it reaches a ViewPager2 or a parent that is not a View, which
     * gives null.
     */
    private fun getParentViewPager(): ViewPager2? {
        var viewParent = parent as? View
        while (viewParent != null && viewParent !is ViewPager2) {
            viewParent = viewParent.parent as? View
        }
        return viewParent as? ViewPager2
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        handleTouchForParentPager(e)
        return super.onInterceptTouchEvent(e)
    }

    private fun handleTouchForParentPager(event: MotionEvent) {
        val parentPager = getParentViewPager() ?: return
        val orientation = parentPager.orientation
        // Probing both directions skips all handling when the child cannot scroll either way, so
        // the pager keeps its default behaviour.
        if (!canScrollInOrientation(orientation, -1f) && !canScrollInOrientation(orientation, 1f)) return
        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                lastTouchY = event.y
                // Keep the parent from intercepting the scrollable child's gesture
                parent.requestDisallowInterceptTouchEvent(true)
            }
            event.action == MotionEvent.ACTION_MOVE -> {
                // The down position is never updated on moves, so these deltas are cumulative from
                // the start of the gesture.
                val scalarX = event.x - lastTouchX
                val scalarY = event.y - lastTouchY

                val isPagerHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
                // Movement along the pager's axis counts half. For a horizontal pager with dx 30
                // and dy 20, scaledX is 15 and scaledY is 20, so the drag is treated as vertical
                // and parents may intercept.
                val scaledX = abs(scalarX) * (if (isPagerHorizontal) 0.5f else 1f)
                val scaledY = abs(scalarY) * (if (isPagerHorizontal) 1f else 0.5f)

                if (scaledX > touchSlop || scaledY > touchSlop) {
                    if (isPagerHorizontal == (scaledY > scaledX)) {
                        // Gesture is perpendicular, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        // If the child can keep scrolling in the drag direction it keeps the
                        // gesture; at its edge the claim is dropped so the pager can turn the
                        // page.
                        val delta = if (isPagerHorizontal) scalarX else scalarY
                        val canScroll = canScrollInOrientation(orientation, delta)
                        if (canScroll) {
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
        }
    }
}
