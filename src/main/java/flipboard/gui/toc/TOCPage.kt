package flipboard.gui.toc

import android.content.Context
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.drawer.TocGridTile
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.Section

/**
 * One page of the older table of contents: a tile for each of its sections (a tap opens the section),
 * under a notice shown while the device is offline.
 */
class TOCPage(context: Context, val sections: List<Section>) : LinearLayout(context) {

    private val offlineNotice = TextView(context).apply { setText(R.string.network_not_available) }

    init {
        orientation = VERTICAL
        addView(offlineNotice)
        val grid = GridLayout(context).apply { columnCount = 2 }
        for (section in sections) {
            // The tree's section tile, in half the page's width (a column each).
            grid.addView(TocGridTile(context).apply {
                placeholderResId = R.color.toc_tile_placeholder_1
                this.section = section
                requireViewById<View>(R.id.toc_grid_tile_options).visibility = View.GONE
                setOnClickListener {
                    SectionLinkHandler(section.sectionId, section.feedType, section.title, section.service, section.imageUrl).open(context, "toc")
                }
            }, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 })
        }
        addView(grid)
    }

    fun setConnected(connected: Boolean) {
        offlineNotice.visibility = if (connected) View.GONE else View.VISIBLE
    }
}
