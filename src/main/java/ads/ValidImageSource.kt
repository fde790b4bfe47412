/*
 * Adapts a ValidImage to the ImageTransform API, with each overridden property taken from a field
 * of the image.
 */
package ads

import android.graphics.PointF
import app.util2.DisplayUtils
import com.flipboard.data.models.ValidImage

class ValidImageSource(private val image: ValidImage) : ImageTransform() {
    override val path: String = image.cacheKey
    override val source = image.height
    override val offset = image.focusPoint
    override val maxSize = image.width
    override val sizes: IntArray = image.colors
    override val isEnabled = image.animated

    /**
     * Asks the image for a URL at the given size, adding the current display's horizontal and
     * vertical density.
     */
    override fun buildUrl(width: Int, height: Int): String {
        val displayMetrics = DisplayUtils.displayMetrics
        return image.buildUrl(width, height, xdpi = displayMetrics.xdpi, ydpi = displayMetrics.ydpi)
    }
}
