package flipboard.space

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import app.boards.FeedScrollHost
import app.feed.SectionFeedView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionFeedViewModel
import flipboard.gui.section.ValidSectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FeedRefresher
import flipboard.service.Section
import kotlinx.parcelize.Parcelize

/**
 * The section screen's feed on phones (and for topic spaces on any device): the section feed
 * list ([SectionFeedView]) under its action bar, with the feed's view holders drawing
 * each item the server holds, the next page fetched when the end of the list is reached, pull to
 * refresh, and the feed's end card (its no-items text when the feed is empty) or its error message.
 */
class TopicSpaceView(
    activity: FlipboardActivity,
    model: SectionFeedViewModel,
    private val section: Section,
    navFrom: String,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    launchedFromOtherApp: Boolean,
    inHomeCarousel: Boolean,
    openSocialCard: Boolean,
    pagePadding: Int,
    showHeader: Boolean,
) : FeedScrollHost {

    /** Where a list stood: the position of its first visible row. */
    @Parcelize
    class SavedState(val firstVisiblePosition: Int) : Parcelable

    /** The feed list; its action bar is the screen's header (left out without [showHeader]). */
    private val feedView = SectionFeedView(
        activity,
        model,
        section,
        navFrom,
        showReadMoreOnFlipboardButton = false,
        isInHomeCarousel = inHomeCarousel,
        onUserSelectedSubsection = ValidSectionLinkHandler(activity, navFrom),
        subsections = section.tocSection.subsections.mapNotNull { it.toValidSectionLink() },
        navFromSection = navFromSection,
        navFromItem = navFromItem,
        hideActionBar = !showHeader,
    )

    /** The view the screen shows. */
    val contentView: View = feedView.rootView.apply { setPadding(pagePadding / 4, 0, pagePadding / 4, 0) }

    override fun onCreate(savedInstanceState: Bundle?) = feedView.onCreate(savedInstanceState)

    override fun onDestroy() {
        feedView.setLoadingState(false, false)
        feedView.onDestroy()
    }

    override fun getSavedInstanceState(): Bundle? = feedView.getSavedInstanceState()

    override fun isAtTop(): Boolean = feedView.isAtTop()

    override fun isScrollable(): Boolean = feedView.isScrollable()

    override fun getSection(): Section = feedView.getSection()

    override fun restoreScrollPosition(offset: Int) = feedView.restoreScrollPosition(offset)

    override fun returnToTopOfFeed(animate: Boolean) = feedView.returnToTopOfFeed(animate)

    override fun getFeedItems(): List<FeedItem> = feedView.getFeedItems()

    /** The visit is tracked while the screen shows the list: it starts when shown and ends when hidden. */
    override fun setLoadingState(showSubsequentPageLoadingIndicator: Boolean, moreItemsLeftToLoad: Boolean) =
        feedView.setLoadingState(showSubsequentPageLoadingIndicator, moreItemsLeftToLoad)

    override fun refreshFeed() {
        feedView.refreshFeed()
        FeedRefresher.refresh(section, false, true)
    }
}
