package ads

import android.graphics.PointF

/**
 * Sealed, so all subtypes live in this module and a when over them can be exhaustive.
 */
sealed class ImageTransform {
    abstract val path: String

    abstract val maxSize: Int

    abstract val offset: PointF?

    abstract val source: Int

    abstract val sizes: IntArray

    abstract val isEnabled: Boolean

    /**
     * Returns the URL for an image of the given size.
     */
    abstract fun buildUrl(width: Int, height: Int): String
}
