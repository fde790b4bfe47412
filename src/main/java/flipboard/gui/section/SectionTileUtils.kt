package flipboard.gui.section

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import flipboard.model.FeedItem

/** What a section's tile draws over its picture. */
object SectionTileUtils {
    /**
     * A gradient that darkens a tile's picture towards its bottom, where the title is: [steps] colour stops from
     * transparent at the top to [baseColor] at [maxAlphaPercent] percent opacity at the bottom, eased in.
     */
    @JvmStatic
    fun gradientBackground(baseColor: Int, steps: Int, maxAlphaPercent: Int): Drawable {
        val count = steps.coerceAtLeast(2)
        val colors = IntArray(count) { i ->
            val t = i / (count - 1f)
            val alpha = (255 * maxAlphaPercent / 100f * t * t).toInt()
            Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
        }
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    }

    /** The text a tile shows for an item it has no picture of: who the item is by. */
    @JvmStatic
    fun subtitleText(item: FeedItem): CharSequence? = AttributionTextFormatter.format(item)
}
