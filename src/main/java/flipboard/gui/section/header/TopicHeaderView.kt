/*
 * Lays out a topic title above a follower count as two stacked single-line texts, centred
 * vertically in the view. onMeasure measures both children and requests their combined height plus
 * padding. onLayout places the texts top to bottom, starting from an offset that centres the pair.
 * setItem sets the title and subscribes to the section's "follower" metric, passing each value
 * through FollowerCountMapper and FollowerCountSubscriber.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import flipboard.R
import flipboard.common.UiUtils
import flipboard.gui.StackedTextView
import flipboard.gui.bindView
import flipboard.service.Section
import flipboard.util.TextFormatter

class TopicHeaderView : StackedTextView {

    private val topicTextView: TextView by bindView(R.id.topic_header_tag)
    private val followerCountTextView: TextView by bindView(R.id.topic_header_follower_count)

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableHeight = bottom - top - paddingTop - paddingBottom
        // The starting y is centred: with height 200, paddings of 10 and text heights 40 + 20, y =
        // 10 + (180 − 60) / 2 = 70.
        val textHeights = StackedTextView.measureText(topicTextView) + StackedTextView.measureText(followerCountTextView)
        // Need to vertically align in the middle of the container
        var y = paddingTop + (availableHeight - textHeights) / 2

        val availableWidth = right - left - paddingRight
        // layoutText returns the height it used, which is added to y so the follower count sits
        // directly below the title.
        y += StackedTextView.layoutText(topicTextView, y, paddingLeft, availableWidth, 1)
        StackedTextView.layoutText(followerCountTextView, y, paddingLeft, availableWidth, 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(topicTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followerCountTextView, widthMeasureSpec, heightMeasureSpec)

        val y = StackedTextView.measureText(topicTextView) + StackedTextView.measureText(followerCountTextView)
        // The width takes the spec's size as given; resolveSize uses an EXACTLY height as is, and
        // caps the text-based height at the size of an AT_MOST spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ViewGroup.resolveSize(y + paddingTop + paddingBottom, heightMeasureSpec))
    }

    fun setItem(section: Section) {
        val title = section.title
        // A null title clears the topic text rather than keeping the previous section's title.
        topicTextView.text = if (title != null) TextFormatter.format(title) else null
        UiUtils.toMain(section.observeMetric("follower")
                .map(FollowerCountMapper(this)))
                .subscribe(FollowerCountSubscriber(this))
    }
}
