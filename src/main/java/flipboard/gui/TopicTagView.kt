/*
 * Shows a topic as a single-line, uppercased, centered tag that navigates to the topic when
 * clicked. Its own selected and inverted flags choose the text color and background. Selected
 * takes priority over inverted, which takes priority over the plain style. Styled attributes can
 * override the text size, all three backgrounds and the unselected text color. An optional touch
 * scaler can react to presses without changing how clicks are handled.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import ads.TouchScaler
import ads.formatTopicHeader
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.util2.getColorCompat

class TopicTagView(context: Context, attrs: AttributeSet) :
    FLTextView(context, attrs, 0) {
    private var inverted = false
    /**
     * Shadows View's selected state; the setSelected and isSelected overrides use only this flag,
     * so super's state is never set.
     */
    private var selected = false
    /**
     * Default size in dp, used when the layout gives no android:textSize.
     */
    private val textSize = 12f
    var touchScalingEnabled = false
    /**
     * Used only while touchScalingEnabled is true.
     */
    private val touchScaler = TouchScaler(this, 0.95f, 100L)
    /**
     * These four hold resource ids, not resolved values, and applyStyle may replace them with ids
     * taken from attributes.
     */
    private var selectedBackground = R.drawable.topic_tag_solid_red_selector
    private var unselectedBackground = R.drawable.topic_tag_border_gray_selector
    private var invertedBackground = R.drawable.topic_tag_border_white_selector
    private var unselectedTextColor = R.color.gray45

    /**
     * Runs after the property initializers, so applyStyle sees the default resource ids.
     */
    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.fontBoldNormal
        applyStyle(attrs, 0)
    }

    fun bindTopic(
        parentSection: Section?,
        parentItem: FeedItem,
        topicSectionLink: FeedSectionLink
    ) {
        setTopicText(topicSectionLink.title)
        // Each bind replaces the listener, which captures this link, item and parent section.
        setOnClickListener { v -> onTopicClicked(topicSectionLink, parentItem, parentSection, v) }
    }

    private fun onTopicClicked(
        topicSectionLink: FeedSectionLink,
        item: FeedItem,
        parentSection: Section?,
        v: View,
    ) {
        // The handler is built from the link, the item's flintAd and the parent section, then
        // navigates with "topic_tag" as the source.
        val linkHandler: SectionLinkHandler =
            SectionLinkHandler.fromLink(topicSectionLink, item.flintAd, parentSection)
        linkHandler.navigate(context, "topic_tag")
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            touchScaler.handleTouchEvent(event)
        }
        // The scaler sees the event first, but the return value always comes from super, so click
        // detection is unaffected.
        return super.onTouchEvent(event)
    }

    fun setTopicText(topicDisplayName: String) {
        // Uppercased using the view's text locale before the header formatting is applied.
        val topicReduced = topicDisplayName.uppercase(textLocale)
        this.text = topicReduced.formatTopicHeader()
    }

    private fun applyStyle(attrs: AttributeSet?, defStyleAttr: Int) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.TopicTagView, defStyleAttr, 0)
        // This local shadows the property; -1 marks a missing attribute, giving 12dp, while any
        // other value is applied in pixels.
        val textSize = typedArray.getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1)
        if (textSize == -1) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize)
        } else {
            super.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        selectedBackground = typedArray.getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackground)
        unselectedBackground = typedArray.getResourceId(R.styleable.TopicTagView_unselectedBackground, unselectedBackground)
        invertedBackground = typedArray.getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackground)
        unselectedTextColor = typedArray.getResourceId(R.styleable.TopicTagView_unselectedTextColor, unselectedTextColor)
        // Applies the initial colors with both flags false, and the typed array is recycled only
        // after every read.
        updateColors(inverted, selected)
        typedArray.recycle()
    }

    override fun setSelected(selected: Boolean) {
        // Recoloring is skipped when the flag does not change.
        if (this.selected != selected) {
            this.selected = selected
            updateColors(inverted, selected)
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateColors(inverted, selected)
        }
    }

    /**
     * When both flags are true, the selected case wins: white text on selectedBackground. The
     * color resource is resolved through getColorCompat before being set.
     */
    private fun updateColors(inverted: Boolean, selected: Boolean) {
        @ColorRes val textColor: Int
        @DrawableRes val backgroundDrawable: Int
        if (selected) {
            textColor = R.color.white
            backgroundDrawable = selectedBackground
        } else if (inverted) {
            textColor = R.color.white
            backgroundDrawable = invertedBackground
        } else {
            textColor = unselectedTextColor
            backgroundDrawable = unselectedBackground
        }
        setTextColor(getColorCompat(context, textColor))
        setBackgroundResource(backgroundDrawable)
    }
}
