package ads

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.q_2
import androidx.recyclerview.widget.u_2

/**
 * Snaps items to the start of a horizontal LinearLayoutManager
 */
class SnapToItemHelper : q_2() {
    /**
     * Created from the first layout manager that asks, then reused for every later call.
     */
    private var orientationHelper: u_2? = null

    private val RecyclerView.LayoutManager.horizontalHelper: u_2
        get() {
            if (orientationHelper == null) {
                orientationHelper = u_2.a(this)
            }
            return orientationHelper!!
        }

    override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
        // Only out[0] is ever set; out[1] stays 0.
        val out = IntArray(2)
        if (layoutManager.q()) {
            out[0] = distanceToStart(targetView, layoutManager.horizontalHelper)
        } else {
            // Any layout manager whose q() is false is rejected here.
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }
        return out
    }

    private fun distanceToStart(targetView: View, helper: u_2): Int {
        return helper.g(targetView) - helper.n()
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) {
            if (layoutManager.q()) {
                findSnapView(layoutManager, layoutManager.horizontalHelper)
            } else {
                throw IllegalStateException("Vertical linear layout managers are not supported")
            }
        } else {
            // Managers that aren't a LinearLayoutManager use the base snapping behaviour.
            super.findSnapView(layoutManager)
        }
    }

    private fun findSnapView(layoutManager: RecyclerView.LayoutManager?, helper: u_2): View? {
        return if (layoutManager is LinearLayoutManager) {
            val firstVisibleItemPosition = layoutManager.i2()
            val isLastItem = layoutManager.j2() == layoutManager.a() - 1
            when {
                // No snap target when there is no first position or the last item is already
                // reached.
                firstVisibleItemPosition == RecyclerView.NO_POSITION || isLastItem -> null
                else -> {
                    val firstChild = layoutManager.I(firstVisibleItemPosition)
                    // With e(child)=200, a d(child) of 100 snaps to this child, while 99 moves on
                    // to the next position. d(child) must also be above 0.
                    if (helper.d(firstChild) >= helper.e(firstChild) / 2 && helper.d(firstChild) > 0) firstChild else {
                        // Otherwise the next item is snapped to, unless the last item is reached
                        if (layoutManager.j2() == layoutManager.a() - 1) null else layoutManager.I(
                                firstVisibleItemPosition + 1)
                    }
                }
            }
        } else {
            super.findSnapView(layoutManager)
        }
    }
}
