package app.feed

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section
import flipboard.util.ImageManager
import items.FeedItemWrapper
import items.ValidItem
import androidx.recyclerview.widget.RecyclerView

/**
 * A tile of a carousel: the item's picture (square when the carousel holds topics or profiles) and
 * its title; a tap opens the item (a section item opens its section).
 */
class MagazineViewHolder private constructor(parent: ViewGroup) :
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

    companion object {
        fun create(section: Section, parent: ViewGroup): MagazineViewHolder = MagazineViewHolder(parent)
    }
}
