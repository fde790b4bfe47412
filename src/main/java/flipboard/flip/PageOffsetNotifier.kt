/*
 * Pushes a page-offset flag down a view tree, notifying listener views and descending only into
 * the page a paging container currently shows. ViewPager, ViewFlipper and FlipView forward to one
 * current child, while any other ViewGroup forwards to all of its children.
 */
package flipboard.flip

import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import paging.OffsetChangeListener
import paging.PageOffsetListener

object PageOffsetNotifier {
    @JvmStatic
    fun dispatchPageOffset(v: View?, verticalOffset: Boolean) {
        // An OffsetChangeListener takes the call and its children are never visited. A
        // PageOffsetListener is notified and still descends. A null view matches no branch and
        // nothing happens.
        if (v is OffsetChangeListener) {
            (v as OffsetChangeListener).onPageOffsetChange(verticalOffset)
        } else {
            (v as? PageOffsetListener)?.onPageOffsetChange(verticalOffset)
            if (v is ViewPager) {
                val pager = v as ViewPager
                val currentPage = currentPagerChild(pager)
                dispatchPageOffset(currentPage, verticalOffset)
            } else if (v is ViewFlipper) {
                val currentView = v.currentView
                dispatchPageOffset(currentView, verticalOffset)
            } else if (v is FlipView) {
                val currentView = v.getCurrentView()
                dispatchPageOffset(currentView, verticalOffset)
            } else if (v is ViewGroup) {
                val vg = v as ViewGroup
                for (i in 0 until vg.childCount) {
                    dispatchPageOffset(vg.getChildAt(i), verticalOffset)
                }
            }
        }
    }

    private fun currentPagerChild(pager: ViewPager): View? {
        // Picks the non-decor child whose left edge is nearest the scrolled start, e.g. scrollX
        // 1080 with no padding picks the child at left 1080 over those at 0 and 2160. Returns null
        // if no child qualifies.
        val x = pager.scrollX + pager.paddingLeft
        var best: View? = null
        for (i in 0 until pager.childCount) {
            val child = pager.getChildAt(i)
            if ((child.layoutParams as? ViewPager.LayoutParams)?.isDecor == true) continue
            if (best == null || Math.abs(child.left - x) < Math.abs(best.left - x)) best = child
        }
        return best
    }
}
