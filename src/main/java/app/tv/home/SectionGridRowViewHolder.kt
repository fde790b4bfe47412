/*
 * Binds a grid row of three tiles, each with a media image and a title for one section link, and
 * reports tile clicks to the item listener. The views are found once per holder. bind stores the
 * row item's links and fills the tiles by index. The click listeners set in init read the stored
 * list at click time, so bind must come before any click. Tiles without a link are set to GONE, so
 * they take no space in the row.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tv.home.TvHomeView.ItemListener
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageManager

class SectionGridRowViewHolder(parent: ViewGroup,
                               eventHandler: ItemListener
) : HomeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_section_grid_row, parent, false)) {
    /**
     * tiles, tileImages and tileTitles come from separate id lookups, so the same index in each
     * must name parts of the same tile in the layout.
     */
    private val tiles: List<View> = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_1)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_2)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_tile_3)!!)
    private val tileImages: List<FLMediaView> = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_1)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_2)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_image_3)!!)
    private val tileTitles: List<TextView> = listOf(
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_1)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_2)!!,
            itemView.findViewById(R.id.flipboard_tv_home_section_grid_row_title_3)!!)
    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tiles.forEachIndexed { index, tile ->
            tile.setOnClickListener {
                this.onTileClicked(index, eventHandler, tile)
            }
        }
    }

    private fun onTileClicked(index: Int, eventHandler: ItemListener, view: View) {
        // A click on a tile past the end of the bound list finds null and sends nothing.
        val sectionLink = sectionLinks.getOrNull(index)
        sectionLink?.also(eventHandler::onSectionLinkClick)
    }

    override fun bind(item: HomeItem) {
        // The cast throws ClassCastException if any other HomeItem subtype is bound here.
        sectionLinks = (item as SectionGridRowItem).sectionLinks

        // Covers all three cells whatever the list length, so tiles from an earlier bind are shown
        // or hidden again. For example, with 2 links cells 0 and 1 are filled and cell 2 is GONE,
        // and links past the third are never shown.
        repeat(CELL_COUNT) { tileIndex ->
            val sectionLink = sectionLinks.getOrNull(tileIndex)
            if (sectionLink != null) {
                tiles[tileIndex].visibility = View.VISIBLE
                ImageManager.createRequestBuilder(itemView.context)
                        .withValidImage(sectionLink.image)
                        .intoMediaView(tileImages[tileIndex])

                tileTitles[tileIndex].text = sectionLink.title
            } else {
                // hide extra tiles if items size less than CELL_COUNT
                tiles[tileIndex].visibility = GONE_VISIBILITY
            }
        }
    }

    companion object {
        private const val CELL_COUNT = 3
        private const val GONE_VISIBILITY = View.GONE
    }
}
