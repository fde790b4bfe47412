package flipboard.gui.personal

import android.graphics.Color
import androidx.core.content.ContextCompat
import flipboard.R
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows the titles of a section's first items over its tile while the pointer hovers it: on the lead item's
 * dominant colour (each channel at most half bright, so white text stays readable), else a translucent black.
 * Titles that arrive after the pointer left, or after the tile was given another section, are not shown.
 */
class HoverTitleAction(
    private val tile: TocGridTile,
    private val hoverViews: TocGridTile.HoverViews,
    private val section: Section,
) : Consumer<List<String>> {
    override fun accept(titles: List<String>) {
        if (!tile.isHovered || tile.section !== section) return
        val rgb = section.leadItem?.getAvailableImage()?.dominantColors?.getOrNull(0)
        val color = if (rgb != null) {
            Color.argb(0x96, (rgb shr 16 and 0xff).coerceAtMost(0x80), (rgb shr 8 and 0xff).coerceAtMost(0x80), (rgb and 0xff).coerceAtMost(0x80))
        } else {
            ContextCompat.getColor(tile.context, R.color.translucent_black_60)
        }
        hoverViews.showTitles(titles, color)
    }
}
