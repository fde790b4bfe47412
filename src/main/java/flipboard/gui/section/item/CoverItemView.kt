/*
 * Shows a carousel cover card: an image, a title, a publisher name with an optional verified
 * badge, a fixed type label and an overflow button. The layout is inflated and its child views are
 * cached once in init. bind then fills those views from a FeedItem and attaches click listeners.
 * Publisher and curated-by taps both open the item's author section link. Overflow taps open the
 * section-info actions for the item within the source section. getItem works only after a bind
 * that received a non-null sourceSection and feedItem.
 */
package flipboard.gui.section.item

import ads.AuthorSectionLinks
import ads.activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionEvent
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.ImageManager

class CoverItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    /**
     * Assigned only in bind, so calling getItem earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private val mediaView: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherView: TextView
    private val typeView: TextView
    private val overflowView: View
    private val headerDetailContainer: View

    init {
        // The inflated layout is attached to this view, which lets the lookups below find their
        // views. Each !! makes a missing id fail during construction.
        LayoutInflater.from(context).inflate(R.layout.storyboard_gateway_home_carousel_cover_item_view, this)
        mediaView = findViewById(R.id.storyboard_gateway_home_cover_item_image)!!
        titleView = findViewById(R.id.storyboard_gateway_home_carousel_cover_item_title)!!
        curatedByView = findViewById(R.id.storyboard_gateway_home_carousel_cover_curated_by_text)!!
        publisherView = findViewById(R.id.storyboard_gateway_home_carousel_cover_publisher_name)!!
        overflowView = findViewById(R.id.storyboard_gateway_home_carousel_cover_item_action_bar_overflow)!!
        headerDetailContainer =
            findViewById(R.id.storyboard_gateway_home_carousel_cover_item_header_detail_container)!!
        // The type label is looked up inside the header detail container, not across the whole
        // card.
        typeView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)!!
    }

    /**
     * Opens the link with the card's context under the "sectionLink" name. A null link makes the
     * tap do nothing.
     */
    private fun onPublisherClick(link: ValidSectionLink?, view: CoverItemView, v: View) {
        link?.let {
            SectionLinkHandler.create(it)
                .openLink(
                    view.context,
                    "sectionLink"
                )
        }
    }

    /**
     * Handled the same way as a publisher tap, and bind passes the same author link to both.
     */
    private fun onCuratedByClick(link: ValidSectionLink?, view: CoverItemView, v: View) {
        link?.let {
            SectionLinkHandler.create(it)
                .openLink(
                    view.context,
                    "sectionLink"
                )
        }
    }

    /**
     * Uses the hosting activity and the given section as navigation arguments and this card as the
     * target view, with like, flip and share all allowed.
     */
    private fun onOverflowClick(view: CoverItemView, section: Section, feedItem: FeedItem, v: View?) {
        SocialActionRouter.handleSectionInfo(
            SectionNavArgs(view.activity(), section, "layout"),
            ItemActionEvent.ItemActionArgs(
                item = feedItem,
                targetView = view.getView(),
                canLike = true,
                canFlipboard = true,
                canShare = true
            )
        )
    }

    /**
     * A cover card never consumes a page offset.
     */
    override fun consumesPageOffset(offset: Int): Boolean {
        return false
    }

    /**
     * Nothing changes unless both sourceSection and feedItem are non-null. In that case the views
     * keep their earlier contents and listeners.
     */
    override fun bind(section: Section?, sourceSection: Section?, feedItem: FeedItem?) {
        if (sourceSection != null) {
            if (feedItem != null) {
                this.feedItem = feedItem

                // The picture comes from the tile image of the item's section, not from the item's
                // own image. The media view is hidden when that tile image is absent.
                when (val mediaUrl: Image? = feedItem.section?.tileImage) {
                    null -> mediaView.visibility = View.GONE
                    else -> {
                        mediaView.visibility = View.VISIBLE
                        ImageManager.createRequestBuilder(
                            context
                        ).load(mediaUrl)
                            .intoMediaView(mediaView)
                    }
                }

                titleView.text = feedItem.title

                // Built once per bind and captured by both the publisher and the curated-by
                // listeners.
                val link = AuthorSectionLinks.createAuthorSectionLink(feedItem)

                // The relative end slot gets the checkmark when verifiedType is set. Passing 0
                // clears it, so rebinding an unverified item removes an earlier badge.
                publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    if (feedItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0,
                    0
                )

                publisherView.setTextOrHide(feedItem.authorDisplayName)

                // Every bound card shows the singular packages string as its type.
                typeView.setTextOrHide(context.getText(R.string.profile_metric_packages_singular))

                publisherView.setOnClickListener { onPublisherClick(link, this, it) }

                curatedByView.setOnClickListener { onCuratedByClick(link, this, it) }

                // The listener captures this bind's sourceSection and feedItem, so a later bind
                // replaces them.
                overflowView.setOnClickListener {
                    onOverflowClick(
                        this,
                        sourceSection,
                        feedItem,
                        it
                    )
                }
            }
        }
    }

    override fun getItem(): FeedItem = feedItem

    /**
     * Cover cards are never detachable.
     */
    override fun isDetachable(): Boolean = false

    override fun getView(): CoverItemView = this

}
