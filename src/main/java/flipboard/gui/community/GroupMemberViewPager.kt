package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** The pages of a community group's people (members, contributors); swiping between them can be turned off, leaving the tabs. */
class GroupMemberViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var disableSwipe = false

    fun setDisableSwipe(disable: Boolean) {
        disableSwipe = disable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onTouchEvent(ev)
}
