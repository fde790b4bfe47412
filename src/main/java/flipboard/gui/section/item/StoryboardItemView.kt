/*
 * Renders one storyboard feed item as a ConstraintLayout cell. bindItem fills in the tile image,
 * title, text, author row, type label, pinned tag and sponsor header from the item, or from the
 * item it refers to. Clicks on the author row open a section link, and clicks on the sponsor
 * header open the sponsor URL. The lateinit fields are set only by bindItem, so getItem and
 * onPageOffsetChange throw if they run before a bind. onAttachedToWindow checks those fields first
 * and then keeps the pinned tag in step with the section.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.Section
import flipboard.util.ImageManager

import app.util2.resolveAttrData as getAttrColor
import app.util2.isInDarkTheme as isDarkModeOn
import app.util2.setTextOrHide as setOrGone

import ads.AuthorSectionLinks
import ads.IntentFactory
import ads.findActivity
import paging.PageOffsetListener

class StoryboardItemView(context: Context) : ConstraintLayout(context), FeedItemView, PageOffsetListener {
    /**
     * inflate with this view as root attaches the layout to it and returns the root, so lookups
     * through storyboardView search this same view tree.
     */
    private val storyboardView = LayoutInflater.from(context).inflate(R.layout.storyboard_item, this)
    private val image = findViewById<FLMediaView>(R.id.storyboard_item_image)!!
    private val title = findViewById<TextView>(R.id.storyboard_item_title)!!
    private val description = findViewById<TextView>(R.id.storyboard_item_description)!!
    private val pinnedTag = findViewById<PinnedItemTag>(R.id.storyboard_item_pinned_tag)!!
    private val sponsoredHeader: View = storyboardView.findViewById(R.id.sponsored_storyboard_header)!!
    private val sponsorBrandName: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_brand_name)!!
    private val sponsorImage: ImageView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_image)!!
    private val presentedBy: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_presented_by)!!
    private val sponsorOpenView: View = sponsoredHeader.findViewById(R.id.sponsored_gateway_open_sponsor_view)!!
    private val headerDetailContainer: View = storyboardView.findViewById(R.id.storyboard_item_header_detail_container)!!
    private val itemTypeLabel: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)!!
    private val publisherDetailContainer: View = storyboardView.findViewById(R.id.storyboard_item_publisher_detail_container)!!
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(
        R.id.storyboard_item_publisher_avatar)!!
    private val curatedBy: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)!!
    private val curatorName: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)!!
    private val contentBackground: View = findViewById(R.id.storyboard_item_content_background)!!
    private val actionBar = findViewById<ItemActionBar>(R.id.storyboard_item_action_bar)!!

    /**
     * item is the bound feed entry, used for the id, pinned state and ad data. contentItem is what
     * is displayed: item.refersTo when present, otherwise item itself.
     */
    private lateinit var item: FeedItem
    private lateinit var contentItem: FeedItem
    private lateinit var section: Section

    private fun loadSponsorLogo() {
        val sectionTileImage = contentItem.section?.tileImage
        // The dark logo is used when the tile has a background color hint that is not dropped by
        // the neutral-background render hint, or when dark mode is on.
        val hasTileColor = sectionTileImage?.backgroundColorHint != null &&
            contentItem.itemRenderHints?.prefersNeutralBackgroundColor != true
        // Dark mode also selects the dark logo, even though setupTileImage only checks the tile
        // colour. For example, in dark mode with no tile hint, the dark-mode URL is used.
        val isInverted = hasTileColor || context.isDarkModeOn()
        val sponsorLogoUrl = if (isInverted) {
            contentItem.sponsoredItemLogoImageUrlDarkMode
        } else {
            contentItem.sponsoredItemLogoImageUrlLightMode
        }
        // A null URL hides the logo slot, so a logo loaded for an earlier item stays out of sight.
        if (sponsorLogoUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.with(context).loadUrl(sponsorLogoUrl.toString()).fit().into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    /**
     * Changes the existing layout params in place and always reports true. The new top margin
     * shows once the image is laid out again.
     */
    fun applyTopOffset(offset: Int): Boolean {
        val layoutParams = image.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = offset
        return true
    }

    val isDismissible: Boolean
        get() = false

    /**
     * A null section leaves everything untouched. A null item returns after storing the section,
     * so the previous item's fields and views remain.
     */
    override fun bindItem(sectionThis: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        if (item == null) {
            return
        }
        this.item = item
        contentItem = item.refersTo ?: item

        val sponsoredStory = contentItem.isSponsoredStoryboard
        // Example: a sponsored storyboard with no brand sponsor gets the promoted label, while a
        // brand-sponsored one or an ordinary one gets the singular packages label.
        val promotedStory = sponsoredStory && !contentItem.isSponsoredByBrand
        val articleContributorSectionLink = AuthorSectionLinks.createAuthorSectionLink(contentItem)
        setupTileImage(contentItem)
        title.setText(contentItem.title)

        // A caption takes the place of the description
        val captionText = contentItem.captionText
        // A blank caption counts as none, so the description is shown instead.
        if (captionText != null && !captionText.isBlank()) {
            description.visibility = GONE
        } else {
            description.setOrGone(contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem, this)
        itemTypeLabel.setOrGone(if (promotedStory) {
            getContext().getText(R.string.promoted_storyboard)
        } else {
            getContext().getText(R.string.profile_metric_packages_singular)
        })
        // A new listener replaces the old one on each bind. With a null link, a tap does nothing.
        setupAuthorDetailClickListener(articleContributorSectionLink)
        // The pinned state comes from the outer item, not contentItem, and the observer in
        // onAttachedToWindow can later change it.
        pinnedTag.visibility = if (item.pinned) VISIBLE else GONE
        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.visibility = VISIBLE
            sponsorBrandName.setOrGone(contentItem.sponsoredBy)
            presentedBy.setOrGone(context.getText(R.string.presented_by))
            loadSponsorLogo()
            val sponsorUrl = contentItem.sponsorUrl
            // The header is clickable only for a non-blank URL. Clearing the listener otherwise
            // stops a reused view from opening the previous sponsor.
            if (sponsorUrl != null && !sponsorUrl.isBlank()) {
                sponsorOpenView.visibility = VISIBLE
                sponsoredHeader.setOnClickListener { onSponsorClick(it) }
            } else {
                sponsorOpenView.visibility = GONE
                sponsoredHeader.setOnClickListener(null)
            }
        } else {
            sponsoredHeader.visibility = GONE
        }
    }

    /**
     * With clickout set, the URL goes to an external viewer through the hosting activity, and only
     * if some activity resolves the intent; otherwise nothing happens. Without clickout,
     * IntentFactory.openUrl handles it.
     */
    private fun onSponsorClick(v: View) {
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
            if (intent.resolveActivity(context.packageManager) != null) {
                this.findActivity().startActivity(intent)
            }
        } else {
            IntentFactory.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    /**
     * No author image hides the avatar. Otherwise the image is circle-cropped, with the default
     * avatar shown while it loads.
     */
    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        if (authorImage == null) {
            publisherAvatar.visibility = GONE
            return
        }
        publisherAvatar.visibility = VISIBLE
        ImageManager.with(context).circleCrop()
            .placeholder(R.drawable.avatar_default)
            .loadImage(authorImage)
            .intoMediaView(publisherAvatar)
    }

    private fun setupAuthorDetailClickListener(articleContributorSectionLink: ValidSectionLink?) {
        publisherDetailContainer.setOnClickListener {
            onAuthorDetailClick(articleContributorSectionLink, this)
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        // A resource id of 0 leaves a drawable slot empty, so only verified authors get the end
        // checkmark.
        val verifiedIcon = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        curatorName.setOrGone(item.authorDisplayName)
    }

    /**
     * The tile hint colour decides the palette. Example: with a hint but the neutral-background
     * render hint set, the colour is dropped, the action bar is not inverted, and the theme text
     * and background colours apply.
     */
    private fun setupTileImage(item: FeedItem) {
        val sectionTileImage = item.section?.tileImage
        if (sectionTileImage != null) {
            image.visibility = VISIBLE
            ImageManager.with(context)
                .loadImage(sectionTileImage)
                .intoMediaView(image)
        } else {
            image.visibility = GONE
        }

        var backgroundColor = sectionTileImage?.backgroundColorHint
        if (backgroundColor != null && item.itemRenderHints?.prefersNeutralBackgroundColor == true) {
            backgroundColor = null
        }

        val isInverted = backgroundColor != null
        actionBar.inverted = isInverted

        // Theme text colours and the sponsor button tint are applied only in the non-inverted
        // case.
        if (!isInverted) {
            val textColorPrimary = context.getAttrColor(R.attr.textPrimary)
            curatedBy.setTextColor(textColorPrimary)
            presentedBy.setTextColor(textColorPrimary)
            curatorName.setTextColor(textColorPrimary)
            description.setTextColor(textColorPrimary)
            sponsorBrandName.setTextColor(textColorPrimary)
            sponsorOpenView.backgroundTintList =
                ColorStateList.valueOf(context.getAttrColor(R.attr.buttonDefault))
        }

        // Without a usable hint colour, the theme's default background fills the content area and
        // sponsor header.
        backgroundColor = backgroundColor ?: context.getAttrColor(R.attr.backgroundDefault)
        contentBackground.setBackgroundColor(backgroundColor)
        sponsoredHeader.setBackgroundColor(backgroundColor)
    }

    /**
     * Throws UninitializedPropertyAccessException if no item has been bound.
     */
    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): StoryboardItemView {
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If the view is attached before any bind, no pinned observer is subscribed.
        if (::section.isInitialized && ::item.isInitialized) {
            section.observeItemPinned(this, item.id).subscribe { pinned ->
                pinnedTag.visibility = if (pinned) VISIBLE else GONE
            }
        }
    }

    /**
     * Each time the page becomes active and the bound item has an ad, an impression is reported
     * with that ad's tracking URLs. The return value simply mirrors active.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        val item = item
        val ad = item.adHolder
        val adReport = ad?.ad
        if (active && adReport != null) {
            AdRuntime.trackImpression(
                item.impressionValue,
                AdRuntime.ImpressionEvent.IMPRESSION,
                adReport.impression_tracking_urls,
                adReport,
                this
            )
        }
        return active
    }

    companion object {
        /**
         * Opens the contributor's section through SectionLinkHandler with the "sectionLink" label,
         * and does nothing when no link could be built.
         */
        private fun onAuthorDetailClick(
            articleContributorSectionLink: ValidSectionLink?, view: View
        ) {
            if (articleContributorSectionLink != null) {
                val sectionLinkBuilder = SectionLinkHandler.fromSectionLink(articleContributorSectionLink)
                sectionLinkBuilder.open(view.context, "sectionLink")
            }
        }
    }

}
