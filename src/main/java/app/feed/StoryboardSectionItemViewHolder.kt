/*
 * Renders a storyboard card for either a section storyboard item or a storyboard ad, reducing both
 * to a FeedItem held in contentItem. bind picks that FeedItem, a validity flag and an image from
 * the package item. It then fills in colours, title, description, the publisher row, the action
 * bar, the type label and the sponsor header, in that order. The whole-card click listener from
 * init converts contentItem with validItemFlag at click time and opens it as an article, so it
 * depends on bind having run. Colours follow the tile image's background hint: with a hint, the
 * text is white over that colour; without one, theme attributes apply.
 */
package app.feed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.core.R.id as ViewIds
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util2.isInDarkTheme
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import ads.AuthorSectionLinks
import ads.SectionActionHandler

internal class StoryboardSectionItemViewHolder(
    parent: ViewGroup,
    section: Section,
    private val actionHandler: SectionActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_storyboard_item, parent, false)) {

    private val storyboardImage: FLMediaView = itemView.findViewById(ViewIds.package_storyboard_item_image)!!
    private val titleView: TextView = itemView.findViewById(ViewIds.package_storyboard_item_title)!!
    private val descriptionView: TextView = itemView.findViewById(ViewIds.package_storyboard_item_description)!!
    private val sponsorHeader: View = itemView.findViewById(ViewIds.package_storyboard_item_sponsor_header)!!
    private val sponsorBrandName: TextView = sponsorHeader.findViewById(ViewIds.sponsored_gateway_header_brand_name)!!
    private val sponsorImage: ImageView = sponsorHeader.findViewById(ViewIds.sponsored_gateway_header_image)!!
    private val sponsorPresentedBy: TextView = sponsorHeader.findViewById(ViewIds.sponsored_gateway_header_presented_by)!!
    private val sponsorOpenView: View = sponsorHeader.findViewById(ViewIds.sponsored_gateway_open_sponsor_view)!!
    private val typeIndicatorContainer: View =
        itemView.findViewById(ViewIds.package_storyboard_item_type_indicator_container)!!
    private val typeIndicatorText: TextView = typeIndicatorContainer.findViewById(ViewIds.package_franchise_carousel_item_type)!!
    private val publisherDetailContainer: View =
        itemView.findViewById(ViewIds.package_storyboard_item_publisher_detail_container)!!
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(ViewIds.storyboard_item_publisher_avatar)!!
    private val curatedByView: TextView = publisherDetailContainer.findViewById(ViewIds.storyboard_item_curated_by)!!
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(ViewIds.storyboard_item_curator_name)!!
    private val contentBackground: View = itemView.findViewById(ViewIds.package_storyboard_item_content_background)!!

    /**
     * Both helpers are created once per holder and rebound in bind. The footer helper keeps the
     * Section given to the constructor, not the one passed to bind.
     */
    private val firstHolderHelper = ActionBarBinder(itemView, actionHandler, true, true)
    private val secondHolderHelper = ItemFooterHelper(section, itemView, actionHandler, true, true)

    /**
     * contentItem and validItemFlag are written together in bind and read together by the card
     * click listener.
     */
    private lateinit var contentItem: FeedItem
    private var validItemFlag: Boolean = false

    init {
        // When toValidItem returns null, the click does nothing.
        itemView.setOnClickListener { view: View ->
            contentItem.toValidItem(validItemFlag)
                ?.let { actionHandler.openArticle(it, itemView, "layout") }
        }
    }

    /**
     * A null link, as createAuthorSectionLink may return, turns the publisher-row click into a
     * no-op.
     */
    private fun onSectionLinkClicked(link: ValidSectionLink?, view: View) {
        if (link != null) {
            actionHandler.openSubsection(link, "sectionLink")
        }
    }

    /**
     * Wired only when the item's sponsorUrl is non-blank.
     */
    private fun onSponsorClicked(sponsorUrl: String, view: View) {
        actionHandler.openUrl(sponsorUrl)
    }

    private fun bindSponsorLogo(image: Image?, item: FeedItem) {
        val context: Context = itemView.context

        // The dark-mode logo is used when a tile image is given or the theme is dark
        var imageUrl = if (image != null || context.isInDarkTheme()) {
            item.sponsoredItemLogoImageUrlDarkMode?.toString()
        } else {
            item.sponsoredItemLogoImageUrlLightMode?.toString()
        }

        // Only the logo for the chosen mode is tried. For example, a light theme with no tile
        // image and only a dark-mode logo shows no logo at all.
        if (imageUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                .withUrl(imageUrl)
                .fitCenter()
                .into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(item: FeedItem, context: Context) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                .removeBorder()
                .placeholderResource(R.drawable.avatar_default)
                .withImage(authorImage)
                .into(publisherAvatar)
        }
    }

    private fun bindAuthorName(item: FeedItem) {
        val authorName = item.authorDisplayName

        // A null or blank name hides the whole publisher row, avatar included. The visibility set
        // by bindAuthorAvatar therefore only matters when a name exists.
        if (authorName == null || authorName.isBlank()) {
            publisherDetailContainer.visibility = View.GONE
            return
        }

        publisherDetailContainer.visibility = View.VISIBLE

        // Resource id 0 removes a checkmark left over from an earlier binding.
        val verifiedDrawable = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        curatorNameView.setTextOrHide(authorName)
    }

    private fun bindColors(item: FeedItem, context: Context) {
        // Inside with(item), section and itemRenderHints resolve against the FeedItem, not the
        // holder's Section.
        with(item) {
            val tileImage = section?.tileImage
            if (tileImage != null) {
                ImageManager.createRequestBuilder(context)
                    .withImage(tileImage)
                    .into(storyboardImage)
            } else {
                storyboardImage.reset()
            }

            // Take the background color from the tile image
            var backgroundColor: Int? = tileImage?.backgroundColorHint

            // A neutral-background preference discards the tile's colour hint, whatever it is, so
            // the theme colours below apply.
            if (backgroundColor != null && itemRenderHints?.prefersNeutralBackgroundColor == true) {
                backgroundColor = null
            }

            // This one choice drives every colour below. With a background colour, text and the
            // open-sponsor tint are white over that colour. Without one, the theme's textPrimary,
            // buttonDefault and backgroundDefault are used.
            val textColor = if (backgroundColor != null) {
                Color.WHITE
            } else {
                context.resolveAttrData(R.attr.textPrimary)
            }

            // The title and the type label are not recoloured here.
            curatedByView.setTextColor(textColor)
            sponsorPresentedBy.setTextColor(textColor)
            curatorNameView.setTextColor(textColor)
            descriptionView.setTextColor(textColor)
            sponsorBrandName.setTextColor(textColor)
            sponsorOpenView.backgroundTintList =
                ColorStateList.valueOf(
                    if (backgroundColor == null) context.resolveAttrData(R.attr.buttonDefault) else Color.WHITE
                )

            contentBackground.setBackgroundColor(backgroundColor ?: context.resolveAttrData(R.attr.backgroundDefault))
            sponsorHeader.setBackgroundColor(backgroundColor ?: context.resolveAttrData(R.attr.backgroundDefault))
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context: Context = itemView.context

        // The image is used only by bindSponsorLogo to choose the logo's colour mode.
        val image: Image?
        when (packageItem) {
            is ItemSectionStoryboard -> {
                contentItem = packageItem.sourceItem
                // Section storyboards convert with flag true and ads with false. The flag is kept
                // for the card click.
                validItemFlag = true
                image = packageItem.sectionTileImage
            }
            is StoryboardAdItem -> {
                contentItem = packageItem.feedItem
                validItemFlag = false
                image = packageItem.image
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        // bindColors loads the tile image from contentItem's section, not the image chosen above.
        bindColors(contentItem, context)

        titleView.text = contentItem.title

        // Items with a caption hide the description
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.visibility = View.GONE
        } else {
            descriptionView.setTextOrHide(contentItem.description)
        }

        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)

        // The action bar always receives the item converted with false, whatever validItemFlag
        // holds.
        firstHolderHelper.bind(contentItem.toValidItem(false))

        // The type label shows the profile_metric_packages_singular string for every item.
        typeIndicatorText.setTextOrHide(context.getText(R.string.profile_metric_packages_singular))
        val link = AuthorSectionLinks.createAuthorSectionLink(contentItem)
        // The listener is replaced on each bind so that it carries the current item's link.
        publisherDetailContainer.setOnClickListener { onSectionLinkClicked(link, it) }

        if (contentItem.isSponsoredByBrand) {
            sponsorBrandName.setTextOrHide(contentItem.sponsoredBy)
            sponsorPresentedBy.setTextOrHide(context.getText(R.string.presented_by))
            bindSponsorLogo(image, contentItem)

            val sponsorUrl = contentItem.sponsorUrl
            // A blank URL hides the open view and removes both the listener and clickability, so a
            // recycled holder can't open the previous sponsor. Setting a listener in the other
            // branch makes the header clickable again.
            if (sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            } else {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { onSponsorClicked(sponsorUrl, it) }
            }
            sponsorHeader.visibility = View.VISIBLE

            // The footer helper is told whether the item is sponsored by a brand.
            secondHolderHelper.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            secondHolderHelper.bind(contentItem, false)
        }
    }
}
