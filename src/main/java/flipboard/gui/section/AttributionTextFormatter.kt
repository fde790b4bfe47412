package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.Section

/**
 * Texts that say where an item comes from.
 */
object AttributionTextFormatter {

    /** Who [item] comes from, as a card's subtitle shows it; null when it names no one. */
    fun formatAttribution(item: FeedItem): String? = format(item).takeIf { it.isNotBlank() }

    /**
     * A copy of [bitmap] blurred over about [radius] pixels (a box blur of the scaled-down
     * image, scaled back up), for a card's background; null when the bitmap is empty.
     */
    fun blur(context: Context, bitmap: Bitmap, radius: Int): Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val scale = (radius / 8).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(bitmap, (bitmap.width / scale).coerceAtLeast(1), (bitmap.height / scale).coerceAtLeast(1), true)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        val r = 2
        for (y in 0 until h) for (x in 0 until w) {
            var a = 0; var red = 0; var green = 0; var blue = 0; var n = 0
            for (dy in -r..r) for (dx in -r..r) {
                val p = pixels[(y + dy).coerceIn(0, h - 1) * w + (x + dx).coerceIn(0, w - 1)]
                a += p ushr 24; red += (p shr 16) and 0xff; green += (p shr 8) and 0xff; blue += p and 0xff; n++
            }
            out[y * w + x] = ((a / n) shl 24) or ((red / n) shl 16) or ((green / n) shl 8) or (blue / n)
        }
        small.setPixels(out, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    /** The publisher's name: the item's author display name, else its source domain; "" with neither. */
    @JvmStatic
    fun format(item: FeedItem): String =
        item.authorDisplayName?.takeIf { it.isNotBlank() } ?: item.sourceDomain?.takeIf { it.isNotBlank() } ?: ""

    /** The attribution line of [item] as [AvatarDrawableFactory.formatAttribution] writes it; null without an item. */
    @JvmStatic
    fun format(context: Context, section: Section?, item: FeedItem?, textColor: Int, showTime: Boolean, showReason: Boolean, compactTime: Boolean): CharSequence? =
        item?.let { AvatarDrawableFactory.formatAttribution(context, section, it, textColor, showTime, showReason, compactTime) }

    /** The item's title without markup, or [fallback] when it has none. */
    @JvmStatic
    fun getTitle(item: FeedItem, fallback: String): String =
        item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * The follower count of [metric] to show: "1 follower", or "1.2K followers" from the server's
     * display form of the value (its raw count when there is no display form).
     */
    @JvmStatic
    fun formatFollowerCount(context: Context, metric: Metric): String {
        if (metric.raw == 1L && (metric.value == null || metric.value == "1")) {
            return context.getString(R.string.follower_count_one)
        }
        return context.getString(R.string.follower_count_format, metric.value ?: metric.raw.toString())
    }

    /**
     * The address of an author's avatar: the smallest size of [authorImage] the server sent, as
     * avatars are shown small. Null when the author of [service] has no image.
     */
    @JvmStatic
    fun authorImageAttribution(authorImage: Image?, service: String?): String? =
        authorImage?.let { it.smallURL ?: it.mediumURL ?: it.largeURL ?: it.xlargeURL }
}
