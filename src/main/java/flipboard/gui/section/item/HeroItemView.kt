/*
 * A ConstraintLayout card inflated from the storyboard hero layout. It shows a feed item's section
 * tile image, its title, the author's name with an optional verified badge and circular avatar,
 * and a fixed type label. bind must run with a non-null section and item before getItem, because
 * it fills the lateinit feedItem. Click listeners are set in bind and hand off to three top-level
 * functions: the section settings menu, opening the author's section link, and the section layout
 * info screen. homeCarouselCover must be set before bind, because bind alone decides whether the
 * section-actions button appears.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ads.AuthorSectionLinks
import ads.findActivity
import app.boards.BoardActions
import app.boards.showMagazineSettingsMenu
import app.rx.LoggingDisposableObserver
import app.util2.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ItemActionEvent
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.io.Favorites
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager

@SuppressLint("ViewConstructor")
class HeroItemView(context: Context) : ConstraintLayout(context), FeedItemView {

    /**
     * Because a non-null root is passed, inflate attaches the layout to this view and returns that
     * root, so itemView is this view itself.
     */
    private val itemView: View = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
    private val image: FLMediaView = itemView.findViewById(R.id.storyboard_hero_item_image)!!
    private val sectionActions: ImageView = itemView.findViewById(R.id.storyboard_hero_item_section_actions)!!
    private val title: TextView = itemView.findViewById(R.id.storyboard_hero_item_title)!!

    private val headerDetailContainer: View = itemView.findViewById(R.id.storyboard_hero_item_header_detail_container)!!
    /**
     * The type label is looked up inside the header container rather than the whole card.
     */
    private val typeText: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)!!

    private val publisherDetailContainer: View = itemView.findViewById(R.id.storyboard_hero_item_publisher_detail_container)!!
    private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)!!
    private val curatorName: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)!!

    private val overflowButton: View = itemView.findViewById(R.id.storyboard_hero_item_action_bar_overflow)!!

    /**
     * If getItem is called before a bind that gets past both early returns, it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Only bind reads this flag, so changing it has no visible effect until the next bind.
     */
    var homeCarouselCover = false

    override fun canSwipe(offset: Int) = false

    /**
     * An early return keeps the views and listeners from the previous bind, which matters when
     * this view is recycled.
     */
    override fun bind(hostSection: Section?, section: Section?, feedItem: FeedItem?) {
        if (section == null) {
            return
        }
        feedItem ?: return
        this.feedItem = feedItem
        val sectionImage = feedItem.section?.tileImage
        if (sectionImage != null) {
            image.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                .load(sectionImage)
                .into(image)
        } else {
            image.visibility = View.GONE
        }

        // The host section takes priority; the item's own section is used only when there is no
        // host.
        val sectionToAct = hostSection ?: section

        // The actions button shows only on home carousel covers whose section is editable, is a
        // dynamic feed, or is found among the current user's sections by remoteId.
        if (homeCarouselCover && (sectionToAct.isEditable() || sectionToAct.feed.dynamicFeed || FlipboardManager.instance.currentUser.findSection(sectionToAct.remoteId) != null)) {
            sectionActions.visibility = View.VISIBLE
            sectionActions.setImageResource(
                if (sectionToAct.isUserCurated || sectionToAct.isSpecial || sectionToAct.isPersonal() && !sectionToAct.isCover) {
                    R.drawable.ic_personalize
                } else {
                    R.drawable.ic_caret
                }
            )
            // The same condition as the icon choice, so the square overlay background appears only
            // together with the personalize icon.
            if (sectionToAct.isUserCurated || sectionToAct.isSpecial || sectionToAct.isPersonal() && !sectionToAct.isCover) {
                sectionActions.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
            } else {
                sectionActions.background = null
            }
            // The listener captures this bind's sectionToAct, and the next bind replaces it.
            sectionActions.setOnClickListener { showSectionMenu(sectionToAct, sectionActions, it) }
        } else {
            sectionActions.visibility = View.GONE
        }

        title.text = feedItem.title
        val sectionLink = AuthorSectionLinks.createAuthorSectionLink(feedItem)
        // Resource id 0 clears the end drawable, so a recycled view loses a badge left over from a
        // verified author.
        val badgeDrawable = if (feedItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badgeDrawable, 0)
        curatorName.setTextOrHide(feedItem.authorDisplayName)

        val authorImage = feedItem.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context).circleCrop()
                .load(authorImage)
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // The label is always the same string resource and does not depend on the item.
        typeText.setTextOrHide(context.getText(R.string.profile_metric_packages_singular))

        // The link is computed once per bind; a null link makes the click do nothing.
        publisherDetailContainer.setOnClickListener { openSectionLink(sectionLink, this, it) }

        overflowButton.setOnClickListener { openSectionLayout(this, section, feedItem, it) }
    }

    override fun getItem(): FeedItem =
        feedItem

    override fun isAd(): Boolean = false

    override fun getView(): HeroItemView =
        this
}

/**
 * The branches are tested in order, so a magazine that is also a cover gets the magazine menu. A
 * magazine the current user does not own, or a section matching no branch, gets no menu at all.
 */
private fun showSectionMenu(section: Section, sectionActions: ImageView, view: View) {
    if (section.isMagazine) {
        val magazine: Magazine? = FlipboardManager.instance.currentUser.findMagazineByTarget(section.feed.magazineTarget)
        if (magazine != null) {
            showMagazineSettingsMenu(sectionActions.findActivity(), section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        }
    } else if (section.isCover) {
        BoardActions.showSectionActionsMenu(sectionActions.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
    } else if (section.isUserCurated || section.isSpecial || section.isPersonal()) {
        // Covers are caught by the earlier branch, so isPersonal needs no !isCover test here.
        BoardCustomizePresenter.show(sectionActions.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
    } else if (section.feed.dynamicFeed) {
        // Dynamic feeds get a one-entry menu anchored to the clicked view; choosing it opts the
        // section out of the carousel, and the result goes to a logging observer.
        OverflowMenu(sectionActions.context, view).apply {
            addItem(R.string.hide_permanently) {
                Favorites.optOutCarousel(section).subscribe(LoggingDisposableObserver())
            }
        }.show()
    }
}

private fun openSectionLink(link: ValidSectionLink?, itemView: HeroItemView, view: View) {
    if (link != null) {
        SectionLinkHandler.fromSectionLink(link).open(itemView.context, "sectionLink")
    }
}

/**
 * itemView.view resolves to getView, which returns the hero card itself.
 */
private fun openSectionLayout(itemView: HeroItemView, section: Section, feedItem: FeedItem, view: View) {
    SocialActionRouter.handleSectionInfo(
            SectionNavArgs(itemView.findActivity(), section, "layout"),
            ItemActionEvent.ItemActionArgs(feedItem, itemView.view, true, true, true)
    )
}
