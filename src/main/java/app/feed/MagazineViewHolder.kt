package app.feed

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section
import flipboard.util.ImageManager
import items.FeedItemWrapper
import items.ValidItem

/**
 * A magazine's tile in a list of magazines ([section]'s recommendations): its cover, its title and
 * its curator; a tap opens the magazine. In a carousel ([inCarousel]) the tiles keep a fixed width.
 */
class MagazineViewHolder private constructor(
    private val section: Section,
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    private val image: FLMediaView = itemView.findViewById(R.id.magazine_carousel_tile_image)!!
    private val title: TextView = itemView.findViewById(R.id.magazine_carousel_tile_title)!!
    private val curator: TextView = itemView.findViewById(R.id.magazine_carousel_tile_curator)!!

    /** Shows [item]'s magazine; a tap opens it, from [navFrom]. [showDescription] adds the magazine's description below its title. */
    fun bind(item: FeedItem, navFrom: String, showDescription: Boolean) {
        val magazine = item.section ?: return
        title.text = magazine.title ?: item.title
        curator.setTextOrHide(if (showDescription) magazine.description else magazine.authorDisplayName ?: item.authorDisplayName)
        val cover = magazine.tileImage ?: magazine.image
        if (cover != null) {
            image.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(itemView.context).load(cover).into(image)
        } else {
            image.visibility = View.GONE
        }
        itemView.setOnClickListener {
            SectionLinkHandler.fromSectionInfo(magazine.remoteid, magazine.feedType ?: "magazine", magazine.title, magazine.service, cover?.smallestAvailableUrl)
                .openLink(it.context, navFrom, section.remoteId, item.id)
        }
    }

    /**
     * Shows [item] as a tile of a group's carousel: its picture (square when the carousel holds topics or profiles,
     * [square]) and its title; a tap opens the item (a section item opens its section) through [actionHandler].
     */
    fun bindItem(item: ValidItem<FeedItem>, actionHandler: SectionActionHandler, square: Boolean, navFrom: String) {
        val width = itemView.resources.getDimensionPixelSize(R.dimen.magazine_carousel_tile_width)
        itemView.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        image.layoutParams = LinearLayout.LayoutParams(width, if (square) width else width * 5 / 4)
        image.visibility = View.VISIBLE
        val picture = (item as? FeedItemWrapper<*>)?.validImage ?: item.legacyItem.availableImage?.toValidImage()
        ImageManager.createRequestBuilder(itemView.context).withValidImage(picture).into(image)
        title.setTextOrHide(item.title)
        curator.visibility = View.GONE
        itemView.setOnClickListener { actionHandler.openArticle(item, itemView, navFrom) }
    }

    companion object {
        fun create(section: Section, parent: ViewGroup, inCarousel: Boolean = false): MagazineViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.magazine_carousel_tile, parent, false)
            if (inCarousel) {
                view.layoutParams.width = parent.resources.getDimensionPixelSize(R.dimen.magazine_carousel_tile_width)
            }
            return MagazineViewHolder(section, view)
        }
    }
}
