/*
 * Binds a publisher grid item into a row of four fixed tiles, each showing an image and a title
 * for one section link, and forwards tile clicks to the item listener. The tile views are looked
 * up once, when the holder is built. bind stores the item's links and fills the tiles by index.
 * The click listeners set in init read that stored list when a click happens, so bind must run
 * before any tile click is handled.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.tv.home.TvHomeView.ItemListener
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.util.ImageManager

class PublisherGridViewHolder(parent: ViewGroup,
                              eventHandler: ItemListener
) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(
        R.layout.flipboard_tv_home_publisher_grid_row, parent, false)) {
    /**
     * The position of a tile in this list is the index used both to bind it and to look up its
     * link on click.
     */
    private val tiles: List<View> = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_1)!!,
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_2)!!,
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_3)!!,
            itemView.findViewById(R.id.flipboard_tv_home_publisher_grid_row_tile_4)!!)
    /**
     * Images and titles are found inside each tile, so index i in tiles, tileImages and tileTitles
     * always refers to the same tile.
     */
    private val tileImages: List<ImageView> = tiles.map {
        it.findViewById<ImageView>(R.id.flipboard_tv_home_publisher_grid_tile_image)!!
    }
    private val tileTitles: List<TextView> = tiles.map {
        it.findViewById<TextView>(R.id.flipboard_tv_home_publisher_grid_tile_title)!!
    }
    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                this.onTileClicked(index, eventHandler, tile)
            }
        }
    }

    private fun onTileClicked(index: Int, eventHandler: ItemListener, view: View) {
        // getOrNull gives null when the bound list is shorter than the tile index, so the click
        // sends nothing; with 2 links, clicking tile 3 does nothing.
        val sectionLink = sectionLinks.getOrNull(index)
        sectionLink?.also(eventHandler::onSectionLinkClick)
    }

    override fun bind(item: HomeItem) {
        sectionLinks = (item as PublisherGridItem).sectionLinks

        // Walks all four tiles on every bind, so a recycled holder resets tiles left from a longer
        // item; with 6 links only the first 4 are shown.
        repeat(MAX_TILE_COUNT) { tileIndex ->
            val sectionLink = sectionLinks.getOrNull(tileIndex)
            if (sectionLink != null) {
                tiles[tileIndex].visibility = View.VISIBLE
                ImageManager.createRequestBuilder(itemView.context)
                        .withValidImage(sectionLink.image)
                        .intoImageView(tileImages[tileIndex])

                tileTitles[tileIndex].text = sectionLink.title
            } else {
                // fill in empty space
                tiles[tileIndex].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        private const val MAX_TILE_COUNT = 4
    }
}
