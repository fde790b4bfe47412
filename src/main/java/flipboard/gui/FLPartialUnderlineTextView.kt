/*
 * Draws a filled bar under the characters between underlineLowerBound and underlineUpperBound when
 * both lie on one laid-out line. The bar is painted before the text so the text sits on top of it.
 * Its color and thickness come from XML attributes and are stored in linePaint, and measuring adds
 * the bar's thickness to the height.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import app.util2.AndroidExtensions
import flipboard.core.R
import kotlin.math.roundToInt

/**
 * TextView that underlines a range of text within the view.
 */
class FLPartialUnderlineTextView : androidx.appcompat.widget.AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The property initializers below run before this body, so the default color and height are
     * ready when the attributes are read.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.FLPartialUnderlineTextView, defStyleAttr, 0)
        lineColor = array.getColor(R.styleable.FLPartialUnderlineTextView_underlineColor, defaultLineColor)
        underlineHeight = array.getDimension(R.styleable.FLPartialUnderlineTextView_underlineHeight, defaultLineHeight)
        array.recycle()
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val lineOffset = 4 * context.resources.displayMetrics.density // Distance from text baseline to top edge of line
    private val defaultLineHeight = 4 * context.resources.displayMetrics.density
    private val defaultLineColor = AndroidExtensions.getColorCompat(context, R.color.cover_underline_brand)
    var underlineLowerBound: Int? = null
    var underlineUpperBound: Int? = null

    /**
     * No backing field: the color lives in linePaint, and a change triggers a redraw.
     */
    private var lineColor: Int
        get() = linePaint.color
        set(value) {
            if (linePaint.color != value) {
                linePaint.color = value
                invalidate()
            }
        }

    /**
     * Stored as the paint's stroke width, although the bar is drawn as a filled rect of this
     * height. A change reapplies the current extra line spacing with multiplier 1.0.
     */
    private var underlineHeight: Float
        get() = linePaint.strokeWidth
        set(value) {
            if (linePaint.strokeWidth != value) {
                linePaint.strokeWidth = value
                setLineSpacing(lineSpacingExtra, 1.0f)
            }
        }

    /**
     * Both bounds must be set and index into the text: lower at least 0, upper at most length - 1.
     */
    private fun isBoundsValid(text: CharSequence?, lowerBound: Int?, upperBound: Int?): Boolean {
        if (text.isNullOrEmpty() || lowerBound == null || upperBound == null || lowerBound < 0 || upperBound > (text.length - 1)) {
            return false
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (isBoundsValid(text, underlineLowerBound, underlineUpperBound)) {
            val layout = layout
            val lowerBound = underlineLowerBound ?: -1
            val upperBound = underlineUpperBound ?: -1
            val bounds = Rect()
            // Only a line whose span holds both bounds gets the bar, so a range that wraps onto
            // two lines draws nothing. The bar runs from the left edge of the character at the
            // lower bound to the left edge of the character at the upper bound, lineOffset below
            // the baseline.
            for (i in 0 until lineCount) {
                val lineStart = layout.getLineStart(i)
                val lineEnd = layout.getLineEnd(i)
                if (lineStart <= lowerBound && lineEnd >= upperBound) {
                    val startX = layout.getPrimaryHorizontal(lowerBound)
                    val endX = layout.getPrimaryHorizontal(upperBound)
                    val baseline = getLineBounds(i, bounds) + lineOffset

                    canvas.drawRect(startX, baseline, endX, baseline + underlineHeight, linePaint)
                }
            }
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With the default 4 dp height at a density of 2, the view grows by 8 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Expand measured height by the underline height
        setMeasuredDimension(measuredWidth, measuredHeight + underlineHeight.roundToInt())
    }
}
