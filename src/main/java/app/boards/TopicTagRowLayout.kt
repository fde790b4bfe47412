/*
 * A horizontal row holding maxTopicsPerRow topic tag views separated by fixed-width Spaces, with
 * side padding. The tag views are inflated once in init and exposed so callers can fill and
 * measure them. getTotalAvailableWidthForTopicTagViews tells callers how much width the tags may
 * share before a row overflows.
 */
package app.boards

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.util2.DisplayUtils
import flipboard.core.R
import flipboard.gui.TopicTagView

/**
 * This class is basically a [LinearLayout] that holds several [TopicTagView]s along with [Space]s.
 * The list of [TopicTagView]s can be obtained with [getTopicTagViews].
 */
@SuppressLint("ViewConstructor")
internal class TopicTagRowLayout(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    /**
     * Passing the parent supplies layout params. attachToRoot is false because init adds the views
     * itself, in order with the spacers.
     */
    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        return LayoutInflater.from(parent.context)
                .inflate(R.layout.topic_picker_topic_row, parent, false) as TopicTagView
    }

    private val topicTagViews: List<TopicTagView>

    // screen width minus side paddings and the spacing between tag views
    private val totalAvailableWidth: Int

    /**
     * spacing and sidePadding are declared above init, so they are set before init reads them.
     * Moving them below init would leave them at 0 there.
     */
    private val spacing = context.resources.getDimensionPixelSize(R.dimen.spacing_10)

    private val sidePadding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)

    init {
        // At least one tag view is needed, since callers read element 0 of getTopicTagViews.
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }

        setPadding(sidePadding, 0, sidePadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tagViews = mutableListOf<TopicTagView>()
        for (i in 0 until maxTopicsPerRow) {
            tagViews.add(inflateTopicTagView(this))
        }

        topicTagViews = tagViews

        for (i in 0 until maxTopicsPerRow) {
            if (i > 0) {
                // A Space goes before every tag except the first, so n tags get n − 1 spacers. The
                // height of -1 is MATCH_PARENT.
                addView(Space(context), spacing, -1)
            }
            addView(topicTagViews[i])
        }

        // This is based on the full screen width, not the measured width of the view. For example,
        // a 1080 px screen with 48 px padding on each side, 30 px spacing and 3 tags gives 1080 −
        // 96 − 60 = 924 px.
        totalAvailableWidth = DisplayUtils.getScreenWidth() - paddingLeft - paddingRight - (maxTopicsPerRow - 1) * spacing
    }

    fun getTopicTagViews(): List<TopicTagView> {
        return topicTagViews
    }

    fun getTotalAvailableWidthForTopicTagViews(): Int = totalAvailableWidth
}
