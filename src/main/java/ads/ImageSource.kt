/*
 * Adapts a flipboard Image to ImageTransform by exposing its fields through the base class's
 * members and delegating URL building to getBestFitUrl.
 */
package ads

import android.graphics.PointF
import flipboard.model.Image

class ImageSource(private val image: Image) : ImageTransform() {

    override val path: String = image.largestAvailableUrl

    override val maxSize: Int = image.original_width

    override val source: Int = image.original_height

    override val sizes: IntArray = image.dominantColors

    override val offset: PointF = image.focus

    override val isEnabled: Boolean = image.isStill

    override fun buildUrl(width: Int, height: Int): String = image.getBestFitUrl(width, height)
}
