/*
 * Runs a carousel ViewPager that can scroll to a page over a caller-chosen duration with an
 * ease-out curve, ignoring touch while that scroll runs and then calling a completion callback.
 * Init replaces ViewPager's internal scroller with CarouselScroller, which reads the shared
 * scrollDuration field. scrollToPage sets that duration and the pending action. settle() resets
 * both when the page-change listener reports idle, or straight away when no scroll began. As an
 * OffsetChangeListener it also passes an active flag on to the adapter's current page.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.flip.PageOffsetNotifier
import flipboard.gui.board.CarouselPagerAdapter
import paging.OffsetChangeListener

class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : androidx.viewpager.widget.ViewPager(context, attrs), OffsetChangeListener {

    private val scrollInterpolator: Interpolator

    /**
     * Runs exactly once: in settle(), or early when a newer scrollToPage call replaces it, so no
     * callback is dropped.
     */
    private var pendingAction: (() -> Unit)? = null
    // -1 means the scroller's own duration is used
    private var scrollDuration = -1
    /**
     * False only during a programmatic scroll; it drops every touch event, including those meant
     * for child views.
     */
    private var dispatchTouchEnabled = true
    /**
     * Updated by the listener below so setItemOrSettle can tell whether setting currentItem
     * actually started a scroll.
     */
    private var scrollState = androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE

    var scrollEnabled = true

    var active = false

    init {
        // Fast start and slow finish; for example t = 0.5 gives (-0.5)^5 + 1 = 0.96875 of the
        // distance.
        scrollInterpolator = Interpolator { oldT -> easeOutQuint(oldT) }
        // Swap ViewPager's private scroller for one whose duration can be overridden
        try {
            // If reflection fails the exception is swallowed and the default scroller stays, so
            // custom durations are ignored, though settle still runs on idle.
            val f = ViewPager::class.java.getDeclaredField("mScroller")
            f.isAccessible = true
            f.set(this, CarouselScroller(context, scrollInterpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                if (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
                    settle()
                }
            }
        })
    }

    /**
     * When the pager is already on the page, the action runs at once and the duration and touch
     * state stay untouched.
     */
    fun scrollToPage(page: Int, duration: Int, delay: Long = 0, action: (() -> Unit)? = null) {
        if (currentItem == page) {
            action?.invoke()
            return
        }

        scrollDuration = duration
        dispatchTouchEnabled = false
        pendingAction?.let {
            pendingAction = null
            it.invoke()
        }
        pendingAction = action
        if (delay > 0) {
            postDelayed({ setItemOrSettle(page) }, delay)
        } else {
            setItemOrSettle(page)
        }
    }

    /**
     * Reads scrollState after setting currentItem, so a smooth scroll that moved it off idle
     * defers settle to the listener.
     */
    private fun setItemOrSettle(page: Int) {
        currentItem = page
        // No scroll started, so no idle callback will follow; settle here instead.
        if (scrollState == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
            settle()
        }
    }

    /**
     * Clears pendingAction before invoking it, so an action that calls scrollToPage again cannot
     * run itself twice.
     */
    private fun settle() {
        scrollDuration = -1
        dispatchTouchEnabled = true
        pendingAction?.let {
            pendingAction = null
            it.invoke()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return dispatchTouchEnabled && super.dispatchTouchEvent(ev)
    }

    /**
     * With scrollEnabled false the pager neither intercepts nor handles swipes, but children still
     * receive touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    /**
     * Returns the flag unchanged. On the adapter's last index the flag goes to the current page's
     * content view; otherwise it becomes the loading state of the page at that position.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        this.active = active

        val adapter = adapter as? CarouselPagerAdapter ?: return active

        val position = adapter.currentPosition
        if (position == adapter.lastIndex) {
            PageOffsetNotifier.dispatchPageOffset(adapter.getCurrentPage()?.contentView, active)
        } else {
            adapter.getPageAt(position)?.setLoadingState(active, true)
        }

        return active
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        /**
         * Both overloads substitute scrollDuration when one is set; -1 keeps the duration
         * ViewPager or Scroller would have used.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }

    }

    companion object {

        private fun easeOutQuint(oldT: Float): Float {
            var t = oldT
            t -= 1f
            return t * t * t * t * t + 1f
        }
    }
}
