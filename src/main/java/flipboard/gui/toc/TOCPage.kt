package flipboard.gui.toc

import android.content.Context
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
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
            grid.addView(TextView(context).apply {
                text = section.title
                setOnClickListener {
                    SectionLinkHandler(section.sectionId, section.feedType, section.title, section.service, section.imageUrl).open(context, "toc")
                }
            })
        }
        addView(grid)
    }

    fun setConnected(connected: Boolean) {
        offlineNotice.visibility = if (connected) View.GONE else View.VISIBLE
    }
}
