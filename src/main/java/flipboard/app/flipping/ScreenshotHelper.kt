package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws a view as it shows on screen into a bitmap, over a background colour (for views that
 * leave parts transparent), e.g. the screenshot sent with an ad report.
 */
class ScreenshotHelper private constructor(private val backgroundColor: Int) {

    /** One drawn screenshot; give it to [release] once it has been used. */
    class Screenshot internal constructor(private val bitmap: Bitmap) {
        fun getBitmap(): Bitmap = bitmap
    }

    /** The view drawn at its laid-out size; null when it has not been laid out yet. */
    fun capture(view: View): Screenshot? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return Screenshot(bitmap)
    }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun create(context: Context, backgroundColor: Int): ScreenshotHelper = ScreenshotHelper(backgroundColor)

        /** Frees the memory of a screenshot no longer needed. */
        @JvmStatic
        fun release(screenshot: Screenshot) {
            screenshot.getBitmap().recycle()
        }
    }
}
