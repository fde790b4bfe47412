/*
 * Renders one gateway item card: a tile image, a franchise header, and title, type label,
 * description and author details chosen by the item's type string. bind casts to
 * FranchiseItemCard, takes its gateway item and goes further only if that item is a
 * FeedItemWrapper. It loads the tile, wires a click that opens the article, sets the image aspect
 * ratio, then fills the text views per type. Views are reused across binds and each branch sets
 * visibility on only some of them, so views a branch leaves alone keep the state an earlier bind
 * gave them.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ads.SectionActionHandler
import ads.formatTopicHeader
import items.FeedItemWrapper
import items.ValidItem
import app.util2.formatString
import app.util2.setTextOrHide
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

class GatewaySingleItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : FeedItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_group_gateway_item_single,
        parent,
        false
    )
) {
    private val image: FLMediaView =
        itemView.findViewById(R.id.package_franchise_single_gateway_item_tile_image)!!
    private val typeIndicatorImage: ImageView =
        itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)!!
    private val headerView: TextView =
        itemView.findViewById(R.id.package_franchise_single_gateway_item_header)!!
    private val typeView: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_type)!!
    private val titleView: TextView =
        itemView.findViewById(R.id.package_franchise_single_gateway_item_title)!!
    private val descriptionView: TextView =
        itemView.findViewById(R.id.package_franchise_single_gateway_item_description)!!
    private val authorContainer: LinearLayout =
        itemView.findViewById(R.id.package_franchise_single_gateway_item_author_detail_container)!!
    private val authorAvatar: FLMediaView =
        itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)!!
    private val authorByline: TextView =
        itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)!!

    /**
     * With an image the avatar is shown and loaded circle-cropped; without one it is hidden, so an
     * avatar from a previous bind does not remain on screen.
     */
    private fun loadAvatar(validImage: ValidImage?, context: Context) {
        if (validImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).circleCrop().withValidImage(validImage).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * "topic" and "profile" get a square 1:1 tile, every other non-null type a 4:5 portrait tile,
     * and null keeps whatever ratio the view already had.
     */
    private fun updateAspectRatio(s: String?) {
        when (s) {
            "topic", "profile" -> {
                (image.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            }
            null -> return
            else -> {
                (image.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as FranchiseItemCard

        val item: ValidItem<FeedItem> = packageItem.gatewayItem

        // Anything that is not a FeedItemWrapper returns before any view is touched.
        if (item !is FeedItemWrapper<*>) return
        val context: Context = itemView.context

        ImageManager.createRequestBuilder(context)
            .withValidImage(item.validImage).into(image)
        // The click passes the item, the card's root view and the fixed string "layout" to the
        // action handler.
        image.setOnClickListener {
            actionHandler.openArticle(
                item,
                itemView,
                "layout"
            )
        }
        // The header is set before the type check, so the tile, click and header are bound even
        // when the type is null.
        headerView.setTextOrHide(packageItem.franchiseTitle)

        val description = item.legacyItem.description
        val validImage = item.image
        val s = item.type

        updateAspectRatio(s)

        // A null type returns here, leaving title, type label, description and author views as
        // they were.
        when (s) {
            null -> return
            "bundle" -> {
                titleView.setTextOrHide(item.title)
                typeIndicatorImage.visibility = View.VISIBLE
                typeView.setTextOrHide(context.getText(R.string.profile_metric_packages_singular))
                descriptionView.setTextOrHide(description)
                loadAvatar(validImage, context)
                if (item.author != null) {
                    authorContainer.visibility = View.VISIBLE
                    authorByline.setTextOrHide(itemView.context
                        .getString(R.string.toc_magazine_byline)
                        .formatString(item.author))
                } else {
                    authorContainer.visibility = View.GONE
                }
            }
            "magazine" -> {
                titleView.setTextOrHide(item.title)
                typeIndicatorImage.visibility = View.VISIBLE
                typeView.setTextOrHide(context.getString(R.string.section_gateway_type_magazine))
                descriptionView.setTextOrHide(description)
                loadAvatar(validImage, context)
                if (item.author != null) {
                    authorContainer.visibility = View.VISIBLE
                    authorByline.setTextOrHide(itemView.context
                        .getString(R.string.toc_magazine_byline)
                        .formatString(item.author))
                } else {
                    authorContainer.visibility = View.GONE
                }
            }
            "topic" -> {
                typeIndicatorImage.visibility = View.GONE
                authorContainer.visibility = View.GONE
                descriptionView.visibility = View.GONE
                titleView.text = item.title?.formatTopicHeader()
                typeView.setTextOrHide(context.getString(R.string.section_gateway_type_topic))
            }
            "profile" -> {
                typeIndicatorImage.visibility = View.GONE
                descriptionView.visibility = View.GONE
                titleView.setTextOrHide(item.title)
                typeView.setTextOrHide(context.getText(R.string.section_gateway_type_profile))
                loadAvatar(validImage, context)
                authorByline.setTextOrHide(item.legacyItem.description)
            }
            else -> {
                typeIndicatorImage.visibility = View.GONE
                authorContainer.visibility = View.GONE
                typeView.visibility = View.GONE
                titleView.setTextOrHide(item.title)
                descriptionView.setTextOrHide(description)
            }
        }
    }
}
