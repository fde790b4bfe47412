/*
 * Wraps a tile view for a RecyclerView and gives it a SuggestedTileBinder with the parent section
 * and the fixed label discovery_module_carousel.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import app.feed.SuggestedTileBinder
import flipboard.service.Section

class DiscoveryCarouselViewHolder(
    tile: BaseTileView,
    parentSection: Section?,
) : RecyclerView.ViewHolder(tile) {
    val carousel = SuggestedTileBinder(tile, parentSection, "discovery_module_carousel")
}
