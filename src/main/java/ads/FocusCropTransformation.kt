package ads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import ads.CrashReporter.reportNonFatal
import com.squareup.picasso.Transformation as BitmapTransformation
import kotlin.math.max

/**
 * A class used to crop images per the focus points
 */
class FocusCropTransformation(
    /**
     * Target output width of the image
     */
    private val viewWidth: Int,
    /**
     * Target output height of the image
     */
    private val viewHeight: Int,
    /**
     * The precomputed focus point of this image
     */
    private val focus: PointF
) : BitmapTransformation {
    /**
     * The result is zero or negative, and it keeps the scaled image covering the whole output.
     * Example: width 100, scaledWidth 200, center 100 gives 50 - 100 = -50.
     */
    private fun computeOffsetX(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val halfWidth = (width / 2).toFloat()
        return if (faceCenterX <= halfWidth) {
            // Locked to left side
            0f
        } else if (scaledWidth - faceCenterX <= halfWidth) {
            // Locked to right side
            width - scaledWidth
        } else {
            halfWidth - faceCenterX
        }
    }

    private fun computeOffsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        // Integer division: a height of 101 gives a half of 50.
        val halfHeight = (height / 2).toFloat()
        return if (faceCenterY <= halfHeight) {
            // Locked to top
            0f
        } else if (scaledHeight - faceCenterY <= halfHeight) {
            // Locked to bottom
            height - scaledHeight
        } else {
            halfHeight - faceCenterY
        }
    }

    override fun key(): String {
        // Includes the target size and the focus point, so each one gets its own cache entry.
        return "$viewWidth" + "x" + viewHeight + "-focus-" + focus
    }

    override fun transform(source: Bitmap): Bitmap {
        // A zero target size would give a zero output size. Negative sizes are not checked here.
        require(!(viewWidth == 0 || viewHeight == 0)) { "width and height must be non-zero!" }
        val widthPx: Int
        val heightPx: Int
        if (source.width > viewWidth && source.height > viewHeight) {

            // Keep pixel size of input (no scaling)
            widthPx = viewWidth
            heightPx = viewHeight
        } else {
            // Example: view 300x300, source 100x150. pixelScale = max(3, 2) = 3, so the output is
            // 100x100, the view's aspect at the source's scale.
            val pixelScale =
                max(viewWidth / source.width.toFloat(), viewHeight / source.height.toFloat())

            // Scale the input down to match view size
            widthPx = (viewWidth / pixelScale).toInt()
            heightPx = (viewHeight / pixelScale).toInt()
        }

        // Record image scale factors
        val imageWidthPx = source.width
        val imageHeightPx = source.height
        val scaleX = widthPx / imageWidthPx.toFloat()
        val scaleY = heightPx / imageHeightPx.toFloat()

        if (widthPx <= 0 || heightPx <= 0) {
            reportNonFatal(
                IllegalStateException("Bad size in focused cropping"),
                "Key: " + key() + ", scaled size: " + widthPx + "x" + heightPx + ". Source size: " + source.width + "x" + source.height
            )
        }

        // Don't crop should it not be necessary
        if (scaleX == scaleY || widthPx <= 0 || heightPx <= 0) {
            return source
        }

        // Compute offsets if the image doesn't match in size
        val scaledWidth: Float
        val scaledHeight: Float
        var scaledOffsetX = 0f
        var scaledOffsetY = 0f
        val config = source.config
        // RGB_565 is used only when the source config is null. It has no alpha channel.
        val scaledImage = Bitmap.createBitmap(widthPx, heightPx, config ?: Bitmap.Config.RGB_565)
        val advancedScale = max(scaleX, scaleY)
        // Example: view 100x100, source 400x200. scaleX is 0.25 and scaleY is 0.5, so the wide
        // branch applies. scaledWidth = 400 * 0.5 = 200, scaledHeight = 100.
        if (scaleX < scaleY) {
            // Image is wide, lock vertically and offset horizontally instead
            scaledWidth = imageWidthPx * advancedScale
            scaledHeight = heightPx.toFloat()
            scaledOffsetX = computeOffsetX(widthPx, scaledWidth, focus.x * scaledWidth)
        } else {
            // Image is tall, lock horizontally and offset vertically instead
            scaledWidth = widthPx.toFloat()
            scaledHeight = imageHeightPx * advancedScale
            scaledOffsetY = computeOffsetY(heightPx, scaledHeight, focus.y * scaledHeight)
        }
        val targetRect =
            RectF(scaledOffsetX, scaledOffsetY, scaledOffsetX + scaledWidth, scaledOffsetY + scaledHeight)
        val canvas = Canvas(scaledImage)
        canvas.drawBitmap(source, null, targetRect, null)
        // The source is recycled once drawn, so callers must not use it after a cropped bitmap
        // comes back.
        source.recycle()
        return scaledImage
    }
}
