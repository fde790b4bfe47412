/*
 * Draws a button that shows an optional icon and a text label, or a loading group of spinner and
 * text in their place. Init inflates the children, then applyAttributes reads the XML attributes
 * for tints, sizes, font and text and finishes with updateBackground. The caller's background
 * drawable is stored in a field; what is handed to the platform is a copy that may be tinted and
 * is always wrapped in a ripple of touchFeedbackColor. showLoading and hideLoading swap visibility
 * and clickability, and onMeasure sizes the view to whichever content is visible.
 * centerIconAndTextTogether chooses between an icon pinned left with centered text and both
 * centered as one unit.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.service.FlipboardManager
import messages.AppLogger
import kotlin.math.max
import app.util2.ColorUtils
import app.util2.getColorCompat
import app.util2.setTextOrHide

class IconButton(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    private val iconImageView by findView<ImageView>(this, R.id.icon_button_icon)
    private val textView by findView<TextView>(this, R.id.icon_button_text)
    private val loadingViewGroup by findView<View>(this, R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView by findView<ProgressBar>(this, R.id.icon_button_loading_indicator)
    private val loadingTextView by findView<TextView>(this, R.id.icon_button_loading_text)
    /**
     * The unwrapped drawable the caller gave; the platform holds the tinted and ripple-wrapped
     * version built by updateBackground.
     */
    private var background: Drawable? = null
    /**
     * Color.TRANSPARENT (0) means no tint, both here and for iconTint.
     */
    private var backgroundTint: Int = 0
    private var iconTint: Int = 0
    private var centerIconAndTextTogether: Boolean = false
    private var touchFeedbackColor = getColorCompat(context, flipboard.core.R.color.rich_item_white_pressed_color)

    /**
     * Returns the caller's drawable rather than the ripple wrapper, so callers get back what they
     * set.
     */
    override fun getBackground(): Drawable? {
        return background
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val contentTop = paddingTop
        val contentBottom = bottom - top - paddingBottom

        // Example: content spans 0 to 200 and icon plus text measure 80, so left = (200 - 0 - 80)
        // / 2 + 0 = 60. The text then starts at left plus the value returned by layoutAtLeft.
        if (centerIconAndTextTogether) {
            val combinedWidth = MarginViewGroup.getWidthWithMargins(iconImageView) + MarginViewGroup.getWidthWithMargins(textView)
            val left = (contentRight - contentLeft - combinedWidth) / 2 + contentLeft
            val iconRight = left + MarginViewGroup.layoutAtLeft(iconImageView, left, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            MarginViewGroup.layoutAtLeft(textView, iconRight, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
        } else {
            // The text is centered across the full content width, which is why onMeasure reserves
            // the icon's width on both sides.
            MarginViewGroup.layoutAtLeft(iconImageView, contentLeft, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            MarginViewGroup.layoutCentered(textView, contentLeft, contentTop, contentRight, contentBottom)
        }

        // The loading group is always placed centered, whatever its visibility.
        MarginViewGroup.layoutCentered(loadingViewGroup, contentLeft, contentTop, contentRight, contentBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithZeroMargins(iconImageView, widthMeasureSpec, heightMeasureSpec)
        // Reserve the icon's width on both sides unless icon and text are centered together
        val textSlotWidth = MarginViewGroup.getWidthWithMargins(iconImageView).let { if (centerIconAndTextTogether) it else it * 2 }
        measureChildWithMargins(textView, widthMeasureSpec, textSlotWidth, heightMeasureSpec, 0)
        measureChildWithZeroMargins(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // Example: slot 64, text 100 and padding 16 + 16 give 196; resolveSize then clamps this to
        // the parent's spec.
        var desiredWidth = if (loadingViewGroup.visibility == View.VISIBLE) MarginViewGroup.getWidthWithMargins(loadingViewGroup) else  textSlotWidth + MarginViewGroup.getWidthWithMargins(textView)
        desiredWidth += paddingLeft + paddingRight

        var desiredHeight = if (loadingViewGroup.visibility == View.VISIBLE) MarginViewGroup.getHeightWithMargins(loadingViewGroup) else max(MarginViewGroup.getHeightWithMargins(iconImageView), MarginViewGroup.getHeightWithMargins(textView))
        desiredHeight += paddingTop + paddingBottom

        setMeasuredDimension(View.resolveSize(desiredWidth, widthMeasureSpec), View.resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun setBackground(background: Drawable?) {
        // Setting the same drawable again skips rebuilding the wrapper.
        if (this.background != background) {
            this.background = background
            updateBackground()
        }
    }

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTint != color) {
            backgroundTint = color
            updateBackground()
        }
    }

    fun setCenterIconAndTextTogether(isCentered: Boolean) {
        if (centerIconAndTextTogether != isCentered) {
            centerIconAndTextTogether = isCentered
            requestLayout()
        }
    }

    fun setIcon(icon: Drawable?) {
        iconImageView.setImageDrawable(icon)
        // A transparent iconTint leaves the color filter alone; GONE for a null icon keeps it from
        // being drawn or laid out as visible.
        if (iconTint != Color.TRANSPARENT) {
            iconImageView.colorFilter = ColorUtils.colorFilterFor(iconTint)
        }
        iconImageView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(text: Int) {
        textView.setText(text)
    }

    /**
     * Also colors the loading text and spinner so the loading state matches the label.
     */
    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        AppLogger.tint(loadingIndicatorView.indeterminateDrawable, color)
    }

    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        // Icon visibility is rebuilt from whether a drawable is set, not from its state before
        // showLoading.
        iconImageView.visibility = if (iconImageView.drawable == null) View.GONE else View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    fun showLoading(text: CharSequence?) {
        // Not clickable while loading; hideLoading restores it.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextOrHide(text)
    }

    private fun updateBackground() {
        // The local copy allows smart-casting the mutable field to non-null in the when.
        val background = background
        super.setBackground(when {
            background == null -> null
            backgroundTint != Color.TRANSPARENT -> ColorUtils.withRippleEffect(AppLogger.tint(background, backgroundTint), touchFeedbackColor)
            else -> ColorUtils.withRippleEffect(background, touchFeedbackColor)
        })
    }

    /**
     * Current field values serve as defaults, so an attribute that is absent keeps the initial
     * tint, color or flag.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0).apply {
            backgroundTint = getColor(R.styleable.IconButton_backgroundTint, backgroundTint)
            iconTint = getColor(R.styleable.IconButton_iconTint, iconTint)
            touchFeedbackColor = getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
            centerIconAndTextTogether = getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
            // removeSidePadding zeroes only the icon's left margin and the text's right margin;
            // layoutParams are reassigned so the change takes effect.
            if (getBoolean(R.styleable.IconButton_removeSidePadding, false)) {
                (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = 0
                    iconImageView.layoutParams = this
                }
                (textView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    rightMargin = 0
                    textView.layoutParams = this
                }
            }
            (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // android:drawablePadding becomes the gap between icon and text, stored as the
                // icon's right margin.
                rightMargin = getDimensionPixelSize(R.styleable.IconButton_android_drawablePadding, rightMargin)
                width = getDimensionPixelSize(R.styleable.IconButton_iconWidth, width)
                height = getDimensionPixelSize(R.styleable.IconButton_iconHeight, height)
                iconImageView.layoutParams = this
            }
            textView.isAllCaps = getBoolean(R.styleable.IconButton_android_textAllCaps, false)
            setIcon(getDrawable(R.styleable.IconButton_android_src))
            textView.text = getString(R.styleable.IconButton_android_text)

            // The font lookup goes through FlipboardManager.instance, which this skips in
            // layout-editor preview.
            if (!isInEditMode) {
                textView.typeface = FlipboardManager.instance.getFontByName(getString(R.styleable.IconButton_fontweight) ?: "normal")
            }
            setTextColor(getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))

            val textSize = getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // The spinner is sized as a square matching the text height in pixels, truncated; 14.7
            // gives 14.
            loadingIndicatorView.layoutParams.width = textSize.toInt()
            loadingIndicatorView.layoutParams.height = textSize.toInt()
            // TypedArray must be recycled after reading; the values are already copied into fields
            // and views.
            recycle()
        }

        // The tint and feedback color were just read, so any background is wrapped again with
        // them.
        updateBackground()
    }

    init {
        // Inflation must run before the findView properties are first read.
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        // Default white spinner; setTextColor in applyAttributes then retints it to the text
        // color.
        AppLogger.tint(loadingIndicatorView.indeterminateDrawable, getColorCompat(context, R.color.white))
        applyAttributes(attrs)
    }
}
