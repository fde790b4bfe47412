package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import kotlin.math.ceil

/**
 * An [FLTextView] whose text can flow around a box kept free in its top-right corner (an image
 * beside an excerpt): lines that start within the box's height are only as wide as the width
 * given, the lines below take the full width.
 */
open class FLStaticTextView : FLTextView {
    enum class Corner { TOP_RIGHT }

    enum class Anchor { TOP_RIGHT }

    private var exclusionCorner: Corner? = null
    private var textWidthBesideArea = 0
    private var areaHeight = 0
    private var flowLayout: Layout? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Keeps a box free in [corner]: the first lines, down to [height] pixels, are [width] pixels
     * wide. A null corner clears the box.
     */
    fun setExclusionArea(corner: Corner?, width: Int, height: Int) {
        if (exclusionCorner == corner && textWidthBesideArea == width && areaHeight == height) return
        exclusionCorner = corner
        textWidthBesideArea = width
        areaHeight = height
        requestLayout()
        invalidate()
    }

    /** Shows [text] with the line breaks and hyphenation of [language] (a code such as "de"), when one is given. */
    fun setTextWithLanguage(text: CharSequence, language: String?) {
        if (!language.isNullOrEmpty()) textLocale = java.util.Locale(language)
        this.text = text
    }

    /** Same as [setExclusionArea], with the box named by where the other view is anchored. */
    fun setAnchoredPosition(anchor: Anchor, width: Int, height: Int) {
        setExclusionArea(Corner.valueOf(anchor.name), width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        flowLayout = null
        if (exclusionCorner == null || areaHeight <= 0) return
        val fullWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        if (fullWidth <= 0) return
        val linesBeside = ceil(areaHeight / lineHeight.toFloat()).toInt()
        val rightIndent = (fullWidth - textWidthBesideArea).coerceIn(0, fullWidth)
        // The last indent holds for every line after it, so the full width comes back below the box.
        val rightIndents = IntArray(linesBeside + 1) { if (it < linesBeside) rightIndent else 0 }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, fullWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setMaxLines(maxLines)
            .setEllipsize(ellipsize)
            .setIndents(null, rightIndents)
            .build()
        flowLayout = layout
        val desiredHeight = layout.height + compoundPaddingTop + compoundPaddingBottom
        setMeasuredDimension(measuredWidth, resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // The flowed layout holds the old text, so it is built again on the next measure.
        if (flowLayout != null) requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        val layout = flowLayout
        if (layout == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
