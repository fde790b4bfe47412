/*
 * Shows a card with fixed header and subheader strings above a horizontal carousel of the feed
 * item's child items, which snaps one page at a time. bindItem stores the item and section, passes
 * children that have a social id to the social item store, and installs a MagazineListAdapter. It
 * attaches the snap helper and spacing decoration only once per view. When a scroll settles, the
 * visible children are reported to the usage tracker. An active page offset tracks a pagebox
 * display and disables touch until an inactive change restores it. bindItem must run before any
 * scroll or page offset callback, because feedItem and section are lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import ads.activityOf
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import paging.PageOffsetListener

class MagazineRecCarouselView(context: Context) : ConstraintLayout(context), FeedItemView, PageOffsetListener {
    private val rootView: View
    private val headerView: FLTextView
    private val subheaderView: FLTextView
    private val carouselList: RecyclerView
    private val layoutManager: LinearLayoutManager

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.mag_rec_card_carousel_view, this)
        headerView = rootView.findViewById(R.id.magazine_rec_framing_header)!!
        subheaderView = rootView.findViewById(R.id.magazine_rec_framing_subheader)!!
        carouselList = rootView.findViewById(R.id.magazine_carousel_list)!!

        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        carouselList.layoutManager = layoutManager

        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only a settled scroll is reported, so the tracker sees where the carousel
                // stopped rather than every intermediate position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    feedItem.items?.apply {
                        // A position of -1, when nothing is visible, is clamped up to 0. For
                        // example, with 5 children and positions 3 to 4 visible, this gives
                        // subList(3, 5).
                        val from = layoutManager.findFirstVisibleItemPosition().coerceIn(0, size - 1)
                        // One is added because the end index of subList is exclusive.
                        val to = layoutManager.findLastVisibleItemPosition().coerceIn(0, size - 1) + 1
                        val viewedItems = this.subList(from, to)
                        sectionViewUsageTracker?.let {
                            it.trackItemsViewed(viewedItems, feedItem)
                        }
                    }
                }
            }
        })
    }

    /**
     * Each child is keyed by its section's socialId, and children without one are skipped. If two
     * children share a socialId, associateBy keeps the later one.
     */
    private fun submitSocialItems(list: List<FeedItem>) {
        FlipboardManager.getInstance().getSocialItemStore().putItems(
            list.filter { it.section?.socialId != null }.associateBy { it.section!!.socialId!! }
        )
    }

    fun isOffsetConsumed(offset: Int): Boolean {
        return false
    }

    override fun bindItem(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section

        headerView.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)

        // Each bind creates a new helper, but it is only attached when no fling listener is set
        // yet. attachToRecyclerView installs itself as the fling listener and throws if another
        // one is already present, so rebinding would fail without this check.
        val snapHelper = PagerSnapHelper()
        feedItem.items?.let {
            submitSocialItems(it)
        }
        // A null items list binds an empty adapter.
        carouselList.adapter = MagazineListAdapter(section, feedItem.items ?: emptyList())
        if (carouselList.onFlingListener == null) {
            snapHelper.attachToRecyclerView(carouselList)
        }

        val carouselItemSpacing = resources.getDimensionPixelSize(R.dimen.spacing_24)
        // Checking the count keeps rebinds from stacking extra spacing decorations.
        if (carouselList.itemDecorationCount == 0) {
            carouselList.addItemDecoration(SpacingItemDecoration(carouselItemSpacing))
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): View {
        return this
    }

    fun isDismissable(): Boolean {
        return false
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        if (active) {
            sectionViewUsageTracker?.trackPageboxDisplayed(
                section, feedItem,
                "pageboxCarousel",
                "recommended_topic_magazines",
                feedItem.itemInsertIndex
            )
            // Touch stays disabled while the card is the active page and is restored in the else
            // branch below.
            activityOf().setTouchEnabledState(false, false)
        } else {
            activityOf().restoreTouchState()
        }
        // Returns the given flag unchanged.
        return active
    }
}
