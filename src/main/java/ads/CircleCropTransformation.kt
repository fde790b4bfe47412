/*
 * A Picasso transformation that paints the centred square of the image, through a shader, as a
 * circle on a new bitmap, leaving the corners transparent.
 */
package ads

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation as BitmapTransformation

/**
 * Crops the image to the largest circle centred in it (an avatar).
 */
object CircleCropTransformation : BitmapTransformation {

    override fun key(): String = "circle"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(android.graphics.Matrix().apply {
            // Shifts the source so its centre square lands on the result. A 400x300 image gives
            // size 300 and an offset of (-50, 0), so source columns 50 to 349 are drawn.
            setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
        })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        if (result !== source) {
            source.recycle()
        }
        return result
    }
}
