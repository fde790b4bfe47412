/*
 * Draws an open comment-box outline. A thick top line is broken by a gap, and from the gap's left
 * edge thin lines drop to the bottom and then slant back up to the top. Setting inverted switches
 * the stroke between white and the theme's primary text colour and redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.core.R
import app.util2.getColorCompat
import app.util2.resolveAttrData

class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * These widths are raw pixels and are not scaled by screen density.
     */
    private val outerStrokeWidth = 5.0f
    private val innerStrokeWidth = 2.0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        paint.color = context.resolveAttrData(R.attr.textPrimary)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    var inverted = false
        set(value) {
            field = value
            paint.color = if (value) getColorCompat(context, R.color.white) else context.resolveAttrData(R.attr.textPrimary)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // This ignores padding. For a width of 400, middleX is 50.
        val middleX = (width * 0.125).toFloat()
        // Offsetting by the full height gives a 45-degree slant. For a height of 40, the gap runs
        // from 50 to 90.
        val slantedX = middleX + height

        // Stroke out the opening of the box
        paint.strokeWidth = outerStrokeWidth
        // Nothing is drawn between middleX and slantedX, which leaves the opening.
        canvas.drawLine(left, top, middleX, top, paint)
        canvas.drawLine(slantedX, top, right, top, paint)

        // Draw the lines connecting to the opening
        paint.strokeWidth = innerStrokeWidth
        path.reset()
        path.moveTo(middleX, top)
        path.lineTo(middleX, bottom)
        path.moveTo(middleX, bottom)
        path.lineTo(slantedX, top)
        canvas.drawPath(path, paint)
    }
}
