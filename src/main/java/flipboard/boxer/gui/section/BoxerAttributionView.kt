/*
 * Lays out one row of feed attribution: an avatar, publisher name, item age and state indicator
 * flow from the start edge, and a save button is pinned to the end edge, all vertically centered.
 * Each constructor inflates the attribution layout into this group, and those given attributes
 * also apply a text color. Measuring sizes the four other children first and gives the publisher
 * name only the width left over, so the name is what shrinks on narrow rows.
 */
package flipboard.boxer.gui.section

import android.content.Context
import android.view.Gravity
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.boxer.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import androidx.core.content.ContextCompat

class BoxerAttributionView: MarginViewGroup {
    val avatarView: ImageView by bindView(R.id.feed_attribution_avatar)
    val publisherTextView: TextView by bindView(R.id.feed_attribution_name)
    val itemAgeTextView: TextView by bindView(R.id.feed_attribution_updated)
    val saveButton: View by bindView(R.id.feed_attribution_save_for_later)
    val stateIndicatorView: ImageView by bindView(R.id.feed_attribution_state_indicator)

    constructor(context: Context) : super(context) {
        View.inflate(context, R.layout.attribution, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.attribution, this)
        applyStyleAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.attribution, this)
        applyStyleAttributes(context, attrs)
    }

    private fun applyStyleAttributes(context: Context, attributes: AttributeSet?) {
        // A null attribute set leaves the layout's default text colors in place.
        attributes ?: return
        // Both text views take the same styled color, falling back to light gray when the
        // attribute is unset.
        val a = context.obtainStyledAttributes(attributes, R.styleable.FLStaticTextView)
        val textColor = ContextCompat.getColor(context, R.color.text_light_gray)
        publisherTextView.setTextColor(a.getColor(R.styleable.FLStaticTextView_android_textColor, textColor))
        itemAgeTextView.setTextColor(a.getColor(R.styleable.FLStaticTextView_android_textColor, textColor))
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var usedWidth = paddingLeft + paddingRight

        val views = listOf(avatarView, stateIndicatorView, itemAgeTextView, saveButton)
        views.forEach { measureChildWithZeroMargins(it, widthMeasureSpec, heightMeasureSpec) }
        views.forEach { usedWidth += MarginViewGroup.getMeasuredWidthWithMargins(it) }
        // The summed width is passed as already used. For example, a 400 px spec with 16 px
        // padding on each side and 200 px of other children leaves 168 px for the name, minus its
        // own margins.
        measureChildWithMargins(publisherTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        fun getHeight(heightSpec: Int): Int {
            if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
                return MeasureSpec.getSize(heightSpec)
            }
            val paddings = paddingBottom + paddingTop
            // When the height is not exact, it is the tallest child plus vertical padding, or just
            // the padding when there are no children.
            return paddings + ((0 until childCount).map { getChildAt(it) }.map { it.measuredHeight }.maxOrNull() ?: 0)
        }

        // Width always takes the spec's size, whatever its mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getHeight(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var startY = paddingTop
        // The bottom bound is in local coordinates because the top offset is subtracted.
        val endY = b - t - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the flow starts at the inner right edge.
        var startX = if (isRtl) r - l - paddingRight else paddingLeft

        startX += MarginViewGroup.layoutAtStart(avatarView, startX, startY, endY, Gravity.CENTER_VERTICAL, isRtl)
        startX += MarginViewGroup.layoutAtStart(publisherTextView, startX, startY, endY, Gravity.CENTER_VERTICAL, isRtl)
        startX += MarginViewGroup.layoutAtStart(itemAgeTextView, startX, startY, endY, Gravity.CENTER_VERTICAL, isRtl)
        startX += MarginViewGroup.layoutAtStart(stateIndicatorView, startX, startY, endY, Gravity.CENTER_VERTICAL, isRtl)

        // Reset to the opposite inner edge so the save button sits at the end, apart from the
        // flowing children.
        startX = if (isRtl) paddingLeft else r - l - paddingRight

        MarginViewGroup.layoutAtEnd(saveButton, startX, startY, endY, Gravity.CENTER_VERTICAL, isRtl)
    }
}
