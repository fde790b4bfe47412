/*
 * Draws a small preview of a section page template for one orientation. The preview is a gray
 * background with each template area filled as an inset coloured rectangle and labelled with its
 * 1-based number. Areas get distinct colours when the template is available and light gray
 * otherwise. The view's height is derived from its width and the screen's aspect ratio, so the
 * preview has the page's shape.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import app.util2.DisplayUtils
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal class SectionPageThumbnailView(context: Context, private val template: SectionPageTemplate,
                                        private val portrait: Boolean, private val available: Boolean) : View(context) {
    private val paint: Paint = Paint()

    /**
     * Cycles red, green and blue by position, with intensity (position / 3 * 60) % 128 + 128,
     * which always falls in 128..255. For example, position 4 gives 1 * 60 + 128 = 188 green, and
     * position 9 gives 180 % 128 + 128 = 180 red.
     */
    fun colorForPosition(position: Int): Int {
        val color = position / 3 * 60 % 128 + 128
        return when (position % 3) {
            0 -> Color.rgb(color, 0, 0)
            1 -> Color.rgb(0, color, 0)
            else -> Color.rgb(0, 0, color)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        for ((ordinal, area) in template.getAreas(portrait).withIndex()) {
            // Area geometry is multiplied by the view's size, so it acts as fractions of width and
            // height. The 2-pixel inset below leaves gray gaps between neighbouring areas.
            val left = w * area.getX(portrait)
            val top = h * area.getY(portrait)
            val right = left + w * area.getWidth(portrait)
            val bottom = top + h * area.getHeight(portrait)
            val color = if (available) colorForPosition(ordinal) else Color.LTGRAY
            paint.color = color
            canvas.drawRect(2f + left, 2f + top, right - 2, bottom - 2, paint)
            paint.color = Color.WHITE
            val t = (ordinal + 1).toString()
            val sw = paint.measureText(t)
            val tx = (left + (right - left) / 2) - (sw / 2)
            // Adding half the text size to the vertical centre roughly centres the label, which is
            // drawn from its baseline.
            val ty = top + (bottom - top) / 2 + paint.textSize / 2
            canvas.drawText(t, tx, ty, paint)
        }
        super.onDraw(canvas)
    }

    /**
     * The width is taken from the spec unchanged and the height is derived from it. On a 1080x1920
     * screen the ratio is about 1.78, so a 300-pixel width gives a height of 533 in portrait and
     * 168 in landscape.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val sw = DisplayUtils.getScreenWidth()
        val sh = DisplayUtils.getScreenHeight()
        val maxSide = max(sw, sh).toFloat()
        val minSide = min(sw, sh).toFloat()
        val ratio = maxSide / minSide
        if (portrait) {
            setMeasuredDimension(w, (w * ratio).toInt())
        } else {
            setMeasuredDimension(w, (w / ratio).toInt())
        }
    }

    init {
        val density = resources.displayMetrics.density
        // The size is 32 scaled by screen density, so the labels keep the same physical size
        // across screens.
        paint.textSize = 32 * density
        paint.typeface = FlipboardManager.instance.fontBold
        DisplayUtils.applyDefaults(paint)
    }
}
