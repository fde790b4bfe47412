/*
 * Shows a discovery module as a title above a fixed grid of four tiles, binding the module's child
 * items to the tiles in order.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.feed.SuggestedTileBinder
import app.util2.setTextOrHide
import flipboard.core.R

class DiscoveryModuleGrid
@JvmOverloads
internal constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : DiscoveryModuleView(context, attrs, defStyleAttr) {

    private val rootView: View
    private val tileViews: List<BaseTileView>
    private val titleView: TextView

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.discovery_module_grid, this)
        titleView = rootView.requireViewById(R.id.discovery_module_grid_title)
        tileViews = listOf<BaseTileView>(
                rootView.requireViewById(R.id.discovery_module_grid_tile_one),
                rootView.requireViewById(R.id.discovery_module_grid_tile_two),
                rootView.requireViewById(R.id.discovery_module_grid_tile_three),
                rootView.requireViewById(R.id.discovery_module_grid_tile_four))
    }

    override fun bindContent() {
        titleView.setTextOrHide(feedItem.title)
        // A null item list leaves every tile as it was.
        val items = feedItem.items
        if (items != null) {
            // zip pairs items with tiles only up to the shorter list, so items past the fourth are
            // dropped; with two items, the third and fourth tiles are not rebound.
            for ((tileItem, tileView) in items.zip(tileViews)) {
                SuggestedTileBinder(tileView, section, "discovery_module_grid").bind(tileItem)
            }
        }
    }
}
