/*
 * Renders a package header card: a cover image with optional attribution, a title, an author
 * avatar and byline, a follow button for the author's section, a linkified subtitle and corner
 * brackets. bind casts the package item to FeedHeaderPackageItem and stores it in packageHeader.
 * The author-row click listener set up in init reads that field later, so bind must run before any
 * click. Section links from the author row and from the subtitle both go through the
 * SectionActionHandler. Each optional view has its visibility set both ways during bind, so a
 * recycled holder drops the previous item's views.
 */
package app.feed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import flipboard.core.R
import flipboard.core.R.id as ViewIds
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util2.getColorCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import ads.SectionActionHandler
import ads.buildMagazineByline
import ads.linkifySectionLinks

internal class PackageHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)),
    FeedCardMarker {

    private val imageContainer: View = itemView.findViewById(ViewIds.package_header_image_container)!!
    private val headerImage: FLMediaView = itemView.findViewById(ViewIds.package_header_image)!!
    private val imageAttribution: TextView = itemView.findViewById(ViewIds.package_header_image_attribution)!!
    private val titleView: TextView = itemView.findViewById(ViewIds.package_header_title)!!
    private val authorContainer: View = itemView.findViewById(ViewIds.package_header_author_container)!!
    private val authorAvatar: FLMediaView = itemView.findViewById(ViewIds.package_header_avatar)!!
    private val authorName: TextView = itemView.findViewById(ViewIds.package_header_author)!!
    private val timestampView: TextView = itemView.findViewById(ViewIds.package_header_timestamp)!!
    private val authorFollowButton: FollowButton = itemView.findViewById(ViewIds.package_header_author_follow_button)!!
    private val subtitleView: TextView = itemView.findViewById(ViewIds.package_header_subtitle)!!
    private val topLeftBracket: View = itemView.findViewById(ViewIds.package_header_corner_bracket_top_left)!!
    private val bottomRightBracket: View = itemView.findViewById(ViewIds.package_header_corner_bracket_bottom_right)!!

    /**
     * Written by bind and read by the author-row click listener when it fires.
     */
    private lateinit var packageHeader: FeedHeaderPackageItem

    init {
        // Registered once per holder. It reads packageHeader at click time, so it follows
        // whichever item was bound last. A header without a section link ignores the click.
        authorContainer.setOnClickListener {
            val sectionLink = packageHeader.sectionLink
            if (sectionLink != null) {
                actionHandler.openSubsection(sectionLink, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Binding any other PackageItem subtype here throws ClassCastException.
        packageHeader = packageItem as FeedHeaderPackageItem
        val context: Context = itemView.context

        // Without a cover image, both the container and its attribution are hidden, and the
        // container's bottom margin keeps whatever value it last had.
        if (packageHeader.coverImage == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).withValidImage(packageHeader.coverImage).into(headerImage)

            // Cover image is present, draw attribution if we have it
            imageAttribution.visibility = View.VISIBLE
            // A null imageUrl gives null text, which is then passed to setTextOrHide. Otherwise
            // imageUrl is formatted into the attribution string resource.
            val attributionText = packageHeader.imageUrl?.let {
                context.getString(R.string.section_cover_photo_attribution_format, it)
            }
            imageAttribution.setTextOrHide(attributionText)

            // Adjust margin based on whether attribution is displayed
            imageContainer.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Visibility is read after setTextOrHide has run. The spacing_16 margin is
                // therefore added only when the attribution ended up hidden, and a visible
                // attribution gives bottomMargin 0.
                bottomMargin = if (imageAttribution.isVisible) 0 else context.resources.getDimensionPixelSize(
                    R.dimen.spacing_16
                )
            }
        }

        titleView.text = packageHeader.title

        // Use the author avatar as the secondary image, hiding it if there is no valid image
        if (packageHeader.secondaryImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                .removeBorder()
                .placeholderResource(R.drawable.avatar_default)
                .withValidImage(packageHeader.secondaryImage)
                .into(authorAvatar)
        }

        val contentItem: FeedItem = packageHeader.coverItem.item
        // Resource id 0 clears the end drawable. The checkmark shows only when verifiedType is
        // non-null, and it is removed when the holder is rebound to an unverified item.
        val verifiedDrawable = if (contentItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        authorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        val bylineColor = context.resolveAttrData(R.attr.textSecondary)
        // The byline comes from the cover item, not from the header itself. It is coloured with
        // the theme's textSecondary and set in the app's medium font.
        val setAuthorByline = contentItem.buildMagazineByline(
            context = context,
            color = bylineColor,
            typeface = FlipboardManager.instance.fontMedium
        )
        authorName.setTextOrHide(setAuthorByline)

        // This holder never shows the timestamp.
        timestampView.visibility = View.GONE

        val sectionLink = contentItem.authorSectionLink
        // The lookup goes through the current user's getSectionForLink. A null author link skips
        // it and leaves authorSection null.
        val authorSection = sectionLink?.let { FlipboardManager.instance.currentUser.getSectionForLink(it) }
        // The follow button needs three things: the header must allow it, the author link must
        // resolve to a section, and that section must not be hidden. Otherwise it is gone.
        if (packageHeader.isShowAuthorFollowButton() && authorSection != null && !authorSection.isHidden) {
            authorFollowButton.visibility = View.VISIBLE
            authorFollowButton.from = "package_author"
            authorFollowButton.setSection(authorSection)
            // The feed id is the id of the hosting section, not the author's section.
            authorFollowButton.setFeedId(section.sectionId)
        } else {
            authorFollowButton.visibility = View.GONE
        }

        // Section links inside the subtitle are coloured brand_red. They open through the action
        // handler without the package_author tag that the author row passes.
        val subtitleText = packageHeader.subtitle?.linkifySectionLinks(
            null,
            linkColor = context.getColorCompat(R.color.brand_red),
            clickListener = {
                actionHandler.openSubsection(it)
            }
        )

        subtitleView.setTextOrHide(subtitleText)

        // Both brackets toggle together, and they show unless the header asks to hide them.
        val showCornerBrackets = !packageHeader.isHideBrackets()
        topLeftBracket.isVisible = showCornerBrackets
        bottomRightBracket.isVisible = showCornerBrackets
    }
}
