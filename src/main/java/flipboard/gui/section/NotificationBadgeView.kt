/*
 * Draws a round badge: a brand-red filled circle with a white outline whose thickness is the
 * facepile border dimension. onDraw centers both circles in the view and sizes them from the
 * smaller side, so a non-square view still gets a circle.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util2.getColorCompat
import flipboard.core.R
import kotlin.math.min

class NotificationBadgeView(context: Context, attrs: AttributeSet): View(context, attrs) {
    private val fillPaint = Paint().apply {
        color = context.getColorCompat(R.color.brand_red)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The stroke is centered on the circle's edge, so half its width is taken off each side.
        // For 40x30 with a 4px stroke, the radius is 13 and the outline reaches exactly 15, half
        // of the 30.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f

        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)
        super.onDraw(canvas)
    }
}
