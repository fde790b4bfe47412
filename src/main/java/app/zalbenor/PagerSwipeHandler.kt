package app.zalbenor

import android.content.Context
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of the swipe-to-home screens: it takes touches only while enabled, and leaves them to
 * its pages otherwise.
 */
open class PagerSwipeHandler(context: Context) : ViewPager(context) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = isEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = isEnabled && super.onTouchEvent(ev)
}
