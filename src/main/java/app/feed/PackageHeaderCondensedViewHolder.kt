/*
 * Binds a package cover card to a condensed header row: title, a description whose section links
 * open subsections, an optional avatar, the author name with a verified mark, and a follow button.
 * bind stores the card in packageHeader, which the author-container click handler reads. A click
 * before the first bind therefore hits an uninitialized lateinit property.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ads.SectionActionHandler
import ads.linkifySectionLinks
import app.util2.getColorCompat
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * Shows avatar, name, and follow button for a group of items.
 */
internal class PackageHeaderCondensedViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_header_condensed_title)!!
    private val descriptionView = itemView.findViewById<TextView>(R.id.package_header_condensed_description)!!
    private val authorView = itemView.findViewById<TextView>(R.id.package_header_condensed_author)!!
    private val avatarView = itemView.findViewById<FLMediaView>(R.id.package_header_condensed_avatar)!!
    private val followButton = itemView.findViewById<FollowButton>(R.id.package_header_condensed_follow_button)!!
    private val authorContainer: LinearLayout
    /**
     * Replaced on every bind; the click listener always reads the latest card.
     */
    private lateinit var packageHeader: PackageCoverCard

    init {
        authorContainer = itemView.findViewById<LinearLayout>(R.id.package_header_condensed_author_container)!!
        authorContainer.setOnClickListener {
            val sectionLink = packageHeader.sectionLink
            // Without a section link the click does nothing.
            if (sectionLink != null) {
                actionHandler.openSubsection(sectionLink, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageHeader = packageItem as PackageCoverCard
        titleView.setText(packageHeader.title)
        val description = packageHeader.subtitle
        val brandRed = itemView.context.getColorCompat(R.color.brand_red)
        // A null description stays null, so setTextOrHide hides the view; otherwise section links
        // are colored brand red and open the linked subsection.
        val linkifiedDescription = description?.let { desc ->
            desc.linkifySectionLinks(null, brandRed) { sl ->
                actionHandler.openSubsection(sl)
            }
        }
        descriptionView.setTextOrHide(linkifiedDescription)
        val secondaryImage = packageHeader.secondaryImage
        if (secondaryImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(itemView.context).placeholderResource(R.drawable.avatar_default).withValidImage(secondaryImage).into(avatarView)
        }

        // Passing 0 as the end drawable clears a checkmark left over from a previous bind of this
        // recycled row.
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (packageHeader.verified) R.drawable.ic_verified_checkmark else 0, 0)
        authorView.text = packageHeader.sectionLink?.title

        // The author's section is resolved through the current user; it is null when the card has
        // no section link.
        val authorSection = packageHeader.sectionLink?.let { FlipboardManager.instance.user.getOrCreateSectionFromLink(it) }
        // The button shows only when the card asks for it and the author section exists and isn't
        // hidden; otherwise it is set GONE so a recycled row shows no stale button.
        if (packageHeader.showAuthorFollowButton && authorSection != null && !authorSection.isHidden) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            // The button receives the feed id of the section being viewed, not the author's.
            followButton.setFeedId(section.feedId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
