package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * Avatar pictures made on the device, for people whose own picture is missing or still loading.
 */
object AvatarDrawableFactory {

    /**
     * A round avatar [size] pixels across showing the first letter of [name] (none for a blank
     * name).
     */
    @JvmStatic
    fun createAvatarDrawable(context: Context, name: String?, size: Int): Drawable? {
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        return InitialDrawable(initial, ContextCompat.getColor(context, R.color.brand_red), size)
    }

    private class InitialDrawable(private val initial: String, color: Int, private val size: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val radius = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius
            val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial, bounds.exactCenterX(), baseline, textPaint)
        }

        override fun getIntrinsicWidth(): Int = size

        override fun getIntrinsicHeight(): Int = size

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
