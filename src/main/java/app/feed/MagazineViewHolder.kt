package app.feed

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import androidx.recyclerview.widget.RecyclerView

/**
 * A tile of a carousel: the item's picture (square when the carousel holds topics or profiles) and
 * its title; a tap opens the item (a section item opens its section). A tile of a magazine
 * ([bind]) opens the magazine, from [fromSection] when the carousel names the section it is in.
 */
class MagazineViewHolder private constructor(parent: ViewGroup, private val fromSection: Section? = null) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_carousel_tile, parent, false)) {

    private val image: FLMediaView = itemView.findViewById(R.id.package_carousel_tile_image)!!
    private val title: TextView = itemView.findViewById(R.id.package_carousel_tile_title)!!

    fun bindItem(item: ValidItem<FeedItem>, actionHandler: SectionActionHandler, square: Boolean, navFrom: String) {
        val width = image.layoutParams.width
        image.layoutParams.height = if (square) width else width * 5 / 4
        val picture = (item as? FeedItemWrapper<*>)?.validImage ?: item.legacyItem.availableImage?.toValidImage()
        ImageManager.createRequestBuilder(itemView.context).withValidImage(picture).into(image)
        title.setTextOrHide(item.title)
        itemView.setOnClickListener { actionHandler.openArticle(item, itemView, navFrom) }
    }

    /** Shows [item]'s magazine (its cover and title); a tap opens the magazine, from [navFrom]. */
    fun bind(item: FeedItem, navFrom: String, square: Boolean) {
        val magazine = item.section ?: return
        val width = image.layoutParams.width
        image.layoutParams.height = if (square) width else width * 5 / 4
        title.setTextOrHide(magazine.title ?: item.title)
        val cover = magazine.tileImage ?: magazine.image
        image.visibility = if (cover != null) View.VISIBLE else View.INVISIBLE
        if (cover != null) {
            ImageManager.createRequestBuilder(itemView.context).load(cover).into(image)
        }
        itemView.setOnClickListener {
            SectionLinkHandler.fromSectionInfo(magazine.remoteid, magazine.feedType ?: "magazine", magazine.title, magazine.service, cover?.smallestAvailableUrl)
                .openLink(it.context, navFrom, fromSection?.remoteId, item.id)
        }
    }

    companion object {
        /** A tile for a carousel in [section]; with [fromSection] its magazine opens as from that section. */
        fun create(section: Section, parent: ViewGroup, fromSection: Boolean = false): MagazineViewHolder =
            MagazineViewHolder(parent, section.takeIf { fromSection })
    }
}
