package ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.squareup.picasso.Transformation as BitmapTransformation

/**
 * Draws a border of [borderThickness] pixels in [borderColor] along the inside edge of the image.
 * A thickness of 0 or less leaves the image as it is.
 */
class BorderTransformation(private val borderThickness: Int, private val borderColor: Int) : BitmapTransformation {

    override fun key(): String = "border($borderThickness,$borderColor)"

    override fun transform(source: Bitmap): Bitmap {
        if (borderThickness <= 0) {
            return source
        }
        val result = source.copy(source.config ?: Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = borderColor
            strokeWidth = borderThickness.toFloat()
        }
        val half = borderThickness / 2f
        Canvas(result).drawRect(half, half, result.width - half, result.height - half, paint)
        if (result !== source) {
            source.recycle()
        }
        return result
    }
}
