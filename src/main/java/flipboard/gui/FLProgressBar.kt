/*
 * Paints a two-colour horizontal bar. The left part, in completeColor, covers the share of the
 * width that progress reaches on a 0 to 100 scale, and the rest is drawn in incompleteColor.
 * Colors come from XML attributes, and setting progress redraws only when the value changes.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util2.AndroidExtensions
import flipboard.core.R

/**
 * Distinctly not a [android.widget.ProgressBar]
 *
 * A simple determinate progress bar without indeterminate states.
 */
class FLProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var completeColor = Color.BLACK
    private var incompleteColor = Color.LTGRAY
    private val paint = Paint()

    var progress : Float = 0.0F
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attributes: AttributeSet?) {
        // Without attributes, the black and light gray defaults stay.
        if (attributes == null) return
        val array = context.obtainStyledAttributes(attributes, R.styleable.FLProgressBar, 0, 0)
        this.completeColor = array.getColor(R.styleable.FLProgressBar_completeColor, completeColor)
        this.incompleteColor = array.getColor(R.styleable.FLProgressBar_incompleteColor, incompleteColor)
        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val viewRight = width.toFloat()
        val viewBottom = height.toFloat()

        // Progress is mapped to a fraction between 0 and 100 by inverse interpolation, so in a 200
        // px wide view a progress of 25 puts the split at 50 px.
        val t = AndroidExtensions.inverseLerp(value = progress, from = 0.0F, to = 100.0F)
        val completeRight = width * t
        paint.color = completeColor
        canvas.drawRect(0.0F, 0.0F, completeRight, viewBottom, paint)

        paint.color = incompleteColor
        canvas.drawRect(completeRight, 0.0F, viewRight, viewBottom, paint)
    }
}
