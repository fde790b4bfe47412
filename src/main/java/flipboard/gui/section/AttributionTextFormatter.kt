package flipboard.gui.section

import android.content.Context
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.Section

/**
 * Texts that say where an item comes from.
 */
object AttributionTextFormatter {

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
