/*
 * Lists feed items as carousel tiles, and ListAdapter diffs list updates through FeedItem's item
 * callback. Every holder in one adapter gets the same tile class, picked by the adapter's tile
 * type, and all holders share the parent section passed in. viewType is ignored.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class TileAdapter(
    private val adapterTileType: AdapterTileType,
    private val parentSection: Section?
) : ListAdapter<FeedItem, DiscoveryCarouselViewHolder>(
    FeedItem.diffUtilItemCallback
) {

    override fun onBindViewHolder(carouselViewHolder: DiscoveryCarouselViewHolder, position: Int) {
        val carousel = carouselViewHolder.carousel
        carousel.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveryCarouselViewHolder {
        val baseTileView: BaseTileView = when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            AdapterTileType.TALL -> TallDiscoveryCarouselItemView(parent.context)
        }

        return DiscoveryCarouselViewHolder(baseTileView, parentSection)
    }
}
