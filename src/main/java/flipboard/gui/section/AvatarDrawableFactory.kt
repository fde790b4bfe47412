package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import app.util.getRelativeTimeLong
import app.util.getRelativeTimeShort
import flipboard.core.R
import app.key.ImageKey
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Avatar pictures made on the device, for people whose own picture is missing or still loading.
 */
object AvatarDrawableFactory {

    /**
     * A round avatar [size] pixels across showing the first letter of [name] (none for a blank
     * name).
     */
    @JvmStatic
    fun createAvatarDrawable(context: Context, name: String?, size: Int): Drawable? {
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        return InitialDrawable(initial, ContextCompat.getColor(context, R.color.brand_red), size)
    }

    @JvmStatic
    fun create(context: Context, name: String?, size: Int): Drawable? = createAvatarDrawable(context, name, size)

    private class InitialDrawable(private val initial: String, color: Int, private val size: Int) : Drawable() {
        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            val radius = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint)
            textPaint.textSize = radius
            val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial, bounds.exactCenterX(), baseline, textPaint)
        }

        override fun getIntrinsicWidth(): Int = size

        override fun getIntrinsicHeight(): Int = size

        override fun setAlpha(alpha: Int) {
            circlePaint.alpha = alpha
            textPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circlePaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * The attribution line of [item] in [textColor]: its publisher; with [showTime], how long ago
     * it was published ("Reuters • 2 hours ago", [compactTime] giving the short form); with
     * [showReason], the reason [section] gives for its items. Null when none of these is known.
     */
    /** "1 follower", "12 followers" or, from a thousand on, "1.2K followers". */
    fun getHumanReadableFollowersCountString(context: Context, followers: Long): String {
        if (followers == 1L) return context.getString(R.string.follower_count_one)
        val count = when {
            followers >= 1_000_000 -> String.format(java.util.Locale.US, "%.1fM", followers / 1_000_000.0).replace(".0M", "M")
            followers >= 1_000 -> String.format(java.util.Locale.US, "%.1fK", followers / 1_000.0).replace(".0K", "K")
            else -> followers.toString()
        }
        return context.getString(R.string.follower_count_format, count)
    }

    /** Who [item] is by, as a post's excerpt starts: its author or publisher; null when it names none. */
    fun getAttributionText(section: Section?, item: FeedItem): String? = AttributionTextFormatter.format(item).takeIf { it.isNotBlank() }

    fun formatAttribution(
        context: Context,
        section: Section?,
        item: FeedItem,
        textColor: Int,
        showTime: Boolean,
        showReason: Boolean,
        compactTime: Boolean,
    ): CharSequence? {
        val parts = listOfNotNull(
            AttributionTextFormatter.format(item).takeIf { it.isNotBlank() },
            item.dateCreated.takeIf { showTime && it > 0 }?.let {
                if (compactTime) getRelativeTimeShort(it, context) else getRelativeTimeLong(it, context)
            },
            section?.meta?.reason?.text?.takeIf { showReason && it.isNotBlank() },
        )
        if (parts.isEmpty()) return null
        val text = SpannableString(parts.joinToString(" \u2022 "))
        text.setSpan(ForegroundColorSpan(textColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * The people a magazine's byline names, each with their avatar (the key's url holds the name):
     * the author of [item], else of [section], then the contributors the server listed for
     * [section], each once.
     */
    @JvmStatic
    fun getContributorsList(section: Section, item: FeedItem): List<ImageKey> {
        val author = ImageKey(item.authorDisplayName ?: section.meta.authorDisplayName, item.authorImage ?: section.meta.authorImage)
        val contributors = section.contributors.orEmpty().map { ImageKey(it.authorDisplayName, it.authorImage) }
        return (listOf(author) + contributors).filter { !it.url.isNullOrBlank() }.distinctBy { it.url }
    }
}
