/*
 * Shows a header title that slides and fades between two stacked copies of the same layout. One
 * view is current at rest, and the other waits one headerTitleOffset away. offsetTitles moves both
 * by a scroll offset, clamped to that distance, and cross-fades them. swapTitles then swaps their
 * roles, resets one view's position by direction and sets both texts.
 */
package flipboard.boxer.homescreen

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import ads.findActivity
import flipboard.briefings.app.R
import flipboard.gui.getContextDimen

internal class HomeScreenCoverHeaderTitle(context: Context, attr: AttributeSet) : FrameLayout(context, attr) {
    private val headerTitleOffset by findActivity().getContextDimen(R.dimen.homescreen_cover_header_title_offset)

    private var currentTitleView: TextView
    private var comingTitleView: TextView

    init {
        // Inflating the layout twice attaches two children. Index 0 starts as the current title,
        // and index 1 starts as the coming one, one offset below.
        LayoutInflater.from(context).inflate(R.layout.homescreen_cover_header_title, this)
        LayoutInflater.from(context).inflate(R.layout.homescreen_cover_header_title, this)
        currentTitleView = getChildAt(0) as TextView
        val coming = getChildAt(1) as TextView
        coming.translationY = headerTitleOffset.toFloat()
        comingTitleView = coming
    }

    fun swapTitles(currentHeaderTitle: String, comingHeaderTitle: String, direction: Int) {
        val temp = currentTitleView
        currentTitleView = comingTitleView
        comingTitleView = temp

        // After the swap, a negative direction parks the new current view one offset above;
        // otherwise the new coming view is parked one offset below.
        if (direction < 0) {
            currentTitleView.translationY = -headerTitleOffset.toFloat()
        } else {
            comingTitleView.translationY = headerTitleOffset.toFloat()
        }

        currentTitleView.text = currentHeaderTitle
        comingTitleView.text = comingHeaderTitle
    }

    fun offsetTitles(offset: Int) {
        // With an offset of 100 and scroll 30, current goes from 0 to -30 with alpha 0.7, and
        // coming goes from 100 to 70 with alpha 0.3.
        val comingMinOffset = (currentTitleView.translationY - offset).coerceIn(-headerTitleOffset.toFloat(), 0f)
        currentTitleView.translationY = comingMinOffset
        currentTitleView.alpha = 1 + comingMinOffset / headerTitleOffset

        val currentMinOffset = (comingTitleView.translationY - offset).coerceIn(0f, headerTitleOffset.toFloat())
        comingTitleView.translationY = currentMinOffset
        comingTitleView.alpha = 1 - currentMinOffset / headerTitleOffset
    }
}
