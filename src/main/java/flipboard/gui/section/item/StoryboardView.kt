/*
 * Shows a storyboard feed item as a horizontally swiped carousel of pages laid over a panning
 * background image. bind turns the item's children and any companion ads into a page list, gives
 * it to carouselView, and the carousel then calls getItemView to build each page and
 * onPageSelected and onPageScrolled as the user swipes. onPageOffsetChange opens and closes a
 * viewing session for the whole view: it records when the current page became visible, counts this
 * item's ad impressions from AdRuntime's bus, and on leaving reports the time shown and the number
 * of distinct items displayed. setClickListeners and setViewFlags must run before pages are built
 * or selected, and bind before any carousel callback, because those lateinit fields throw if read
 * unset.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents
import flipboard.core.R
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.findView
import flipboard.gui.section.CarouselItemBindable
import flipboard.gui.section.FeedItemViews
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable
import paging.PageOffsetListener
import app.rx.bindView
import app.util2.NumberUtil
import app.util2.isNotNullOrEmpty
import app.util2.subscribeOnComputation
import app.verification.VerificationTracker
import java.util.concurrent.atomic.AtomicInteger

class StoryboardView(context: Context) :
    FrameLayout(context),
    FeedItemView,
    PageOffsetListener,
    CarouselView.ItemViewAdapter<StoryboardView.StoryBoardCarouselItem>,
    ViewPager.OnPageChangeListener {

    private val carouselView: CarouselView by findView(this, R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by findView(this, R.id.panning_background_image)

    /**
     * Built by buildCarouselItems in bind; every position passed by the carousel callbacks indexes
     * into this list.
     */
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private var feedItem: FeedItem? = null
    private var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange:() ->Unit
    private lateinit var storyBoardViewFlags: FeedItemViews.ViewFlags
    private lateinit var section: Section
    private var listSection: Section? = null
    /**
     * Stays -1 until the first onPageSelected call, and onPageOffsetChange and onPageSelected skip
     * their per-page work while it is negative.
     */
    private var currentPosition = -1
    /**
     * Nothing in this class changes it, so it stays 0; a page whose index equals it is the first
     * page of its item.
     */
    private var nextPageIndex = 0
    /**
     * Carousel positions of the first and last page of a multi-page child, or -1 when there is
     * none; with several multi-page children the last one processed wins.
     */
    private var firstPageIndex = -1
    private var lastPageIndex = -1
    /**
     * Pixel offset from the previous onPageScrolled call, kept so the next call can pan by the
     * difference.
     */
    private var lastPosition = 0
    private var viewabilityTracker: VerificationTracker? = null

    /**
     * -1 means no session is open; the viewed report is sent only when this is positive.
     */
    private var pageShownAtMillis: Long = -1
    private var adImpressionSubscription: Disposable? = null
    /**
     * Reset to 0 on each activation and raised only for bus events carrying this item's own flint
     * ad instance.
     */
    private val impressionCount = AtomicInteger(0)
    /**
     * Items whose display trackers fired during the current session, without duplicates; its size
     * is reported on deactivation and it is then cleared.
     */
    private val viewedItems = mutableListOf<FeedItem>()

    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    override fun consumesPageOffset(offset: Int) = false

    /**
     * Creates the verification tracker for the vendor verification scripts of the flint ad, if any.
     */
    fun updateVendorVerification() {
        // Does nothing when there is no flint ad or no scripts, so an earlier tracker stays in
        // place; called again on deactivation so the next session starts on a new tracker.
        feedItem?.flintAd?.vendor_verification_scripts?.let {
            viewabilityTracker = VerificationTracker.VerificationTrackerFactory.create(this@StoryboardView, context, it)
        }
    }

    override fun onPageOffsetChange(active: Boolean): Boolean {
        // For each page we fire some events...
        if (currentPosition >= 0) {
            // The view for the page that was current when the offset changed.
            val overlayView = carouselView.getPageView(currentPosition)
            if (active) {
                // Page is onscreen
                pageShownAtMillis = SystemClock.elapsedRealtime()
                trackPageItems(currentPosition)
                if (overlayView is OverlayItemView) {
                    panningBackgroundImageView.startPanningIfNeeded()
                }
                if (overlayView is CarouselItemBindable) {
                    overlayView.setCarouselPageActive(true)
                }
                impressionCount.set(0)
                // Matching uses identity (===), so only the exact Ad object held by feedItem is
                // counted.
                adImpressionSubscription =
                    AdRuntime.impressionBus.events().doOnNext { ad ->
                        if (ad === feedItem?.flintAd) {
                            impressionCount.incrementAndGet()
                        }
                    }.subscribe()
            } else {
                // The closing steps, including the reset of pageShownAtMillis and the disposal of
                // the impression subscription, run only when feedItem is set.
                feedItem?.let { feedItem ->
                    val viewTrackers = feedItem.metricValues?.viewed
                    if (viewTrackers != null && pageShownAtMillis > 0) {
                        val impressionCount = impressionCount.get()
                        // Example: shown at 10000 ms and hidden at 13500 ms gives a duration of
                        // 3500, sent with the count of distinct viewed items; an impression count
                        // of 0 is passed as null.
                        AdRuntime.trackViewed(
                            viewTrackers,
                            SystemClock.elapsedRealtime() - pageShownAtMillis,
                            viewedItems.size,
                            if (impressionCount != 0) impressionCount else null,
                            false,
                        )
                    }
                    pageShownAtMillis = -1

                    if (overlayView is OverlayItemView) {
                        panningBackgroundImageView.stopPanning()
                    }
                    if (overlayView is CarouselItemBindable) {
                        overlayView.setCarouselPageActive(false)
                    }
                    // Disposing here stops impressions that arrive after the page is hidden from
                    // counting toward the next session.
                    adImpressionSubscription?.dispose()
                    adImpressionSubscription = null
                    viewedItems.clear()
                }
            }
        }

        // The viewability session follows the active flag even when no page has been selected yet.
        if (active) {
            viewabilityTracker?.onSessionBegin()
            viewabilityTracker?.onImpressionLogged()
        } else {
            viewabilityTracker?.onSessionEnd()
            updateVendorVerification()
        }

        return active
    }

    /**
     * Looks up the child at adIndex in feedItem.items and returns how many leading pages belong to
     * other items, which is the position just before that child's first page. Example: pages A0,
     * B0, B1, C0 with adIndex 2 (child C) gives 3. If no page matches, the result is the list
     * size, so the ad is appended. List.get throws when adIndex is out of range.
     */
    private fun countItemsBefore(adIndex: Int, storyBoardCarouselItemList: List<StoryBoardCarouselItem>): Int {
        val item = feedItem?.items?.get(adIndex)
        return storyBoardCarouselItemList.takeWhile { it.item != item }.count()
    }

    private fun buildCarouselItems(storyboardItem: FeedItem): List<StoryBoardCarouselItem> {
        val pages = mutableListOf<StoryBoardCarouselItem>()
        // Hidden children are filtered out only for non-ad storyboards, and storyboardItem.items
        // is overwritten with the result. If every child is hidden, the first original child is
        // kept, or a new "status" item is used when there were none, so the carousel is never
        // empty.
        if (storyboardItem.flintAd == null) {
            var filteredItems = storyboardItem.items.orEmpty().filterNot { feedItem ->
                FlipboardManager.getInstance().currentUser.isItemHidden(feedItem, false)
            }
            if (filteredItems.isEmpty()) {
                val status =
                    storyboardItem.items?.firstOrNull() ?: FeedItem().apply { type = "status" }
                filteredItems = listOf(status)
            }
            storyboardItem.items = filteredItems
        }
        storyboardItem.items?.forEach { feedItem ->
            feedItem.parentGroup = this.feedItem
            // A multi-page child expands into multiPageSpan pages with indices 0 up to span minus
            // 1. Example: single child A at position 0, then B with span 3 at positions 1, 2 and
            // 3, giving firstPageIndex 1 and lastPageIndex 3.
            if (feedItem.multiPageSpan > 0) {
                for (index in nextPageIndex until feedItem.multiPageSpan + nextPageIndex) {
                    if (index == nextPageIndex) {
                        firstPageIndex = pages.size
                    }
                    lastPageIndex = pages.size
                    pages.add(StoryBoardCarouselItem(feedItem, index))
                }
            } else {
                pages.add(StoryBoardCarouselItem(feedItem, nextPageIndex))
            }
        }
        storyboardItem.flintAd?.let { ad ->
            ad.companion_ads?.forEach { ad ->
                ad.companion_ad?.let { companionAd ->
                    if ((ad.index >= 0 || ad.index == -3)) {
                        pages.add(
                            when {
                                ad.index >= 0 -> countItemsBefore(ad.index, pages)
                                else -> pages.size
                            },
                            StoryBoardCarouselItem(companionAd, nextPageIndex),
                        )
                    }
                }
            }
        }
        return pages
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        listSection = parentSection
        this.section = section
        // Adapter and listener are registered before setItems so the carousel can call back as
        // soon as it has pages.
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)
        val customizations = item.items?.lastOrNull()?.customizer?.customizations
        // The hint chevron appears only with more than one page and when the last child's
        // customizations do not disable it.
        if (carouselItems.size > 1 && customizations?.storyboardArrowHintDisabled != true) {
            carouselView.addChevronView()
        }
        carouselView.bindHeader(section, item)
        if (item.flintAd != null) {
            carouselView.clearHeaderBackground()
        }
        updateVendorVerification()
    }

    /**
     * Picks a view per page: a placeholder for hidden items, an OverlayItemView for multi-page
     * items and for images with overlay customizations, the generic item renderer otherwise, and
     * an AdItemView for companion ad pages, whose item is null.
     */
    override fun getItemView(
        storyBoardCarouselItem: StoryBoardCarouselItem,
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val item = storyBoardCarouselItem.item
        val pageIndex = storyBoardCarouselItem.index
        val ad = storyBoardCarouselItem.ad

        if (item != null) {
            if (FlipboardManager.getInstance().currentUser.isItemHidden(item, false)) {
                val holder = FlaggedItemHolder(context, this, R.layout.flagged_item)
                val removedText = holder.view.findViewById<View>(R.id.removed_text) as FLTextIntf

                removedText.setText(resources.getString(R.string.story_hidden_label_title))
                // Tapping the placeholder uses the same listener as normal pages, so
                // setClickListeners must already have run.
                holder.view.setOnClickListener(storyBoardClickListener)

                return holder.view
            } else if (item.isMultiPage) {
                // Only the first page of a multi-page item sets the shared background image.
                if (pageIndex == 0) {
                    panningBackgroundImageView.setImage(item.image)
                }
                return OverlayItemView(context).apply {
                    // The overlay content starts below the header. Example: a parent measured at
                    // 1200 px with a 150 px header leaves 1050 px.
                    setContentBounds(
                        carouselView.headerHeight,
                        parent.measuredHeight - carouselView.headerHeight
                    )
                    setIndex(pageIndex)
                    bind(listSection, section, item)
                }
            } else if (item.isImage && item.overlayCustomizations.isNotNullOrEmpty()) {
                return OverlayItemView(context).apply {
                    setContentBounds(
                        carouselView.headerHeight,
                        parent.measuredHeight - carouselView.headerHeight
                    )
                    setIndex(pageIndex)
                    bind(listSection, section, item)
                }
            } else {
                val inflater = LayoutInflater.from(context)
                val storyboardRenderer = FeedItemViews.createItemView(
                    inflater,
                    parent,
                    section,
                    null,
                    item,
                    false,
                    storyBoardViewFlags,
                    true,
                    false,
                    storyBoardClickListener,
                    null,
                    false,
                    sectionViewUsageTracker
                )
                storyboardRenderer.bind(listSection, section, item)
                storyboardRenderer.view.setOnClickListener(storyBoardClickListener)
                // Hands the header height to the renderer as its offset; the returned Boolean is
                // ignored.
                storyboardRenderer.consumesPageOffset(carouselView.headerHeight)
                return storyboardRenderer.view
            }
        } else {
            return AdItemView(context).apply {
                bindFeedItem(listSection, section, ad?.item)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Before the first selection or when there are no page views, only currentPosition is
        // recorded.
        if (carouselView.viewCount > 0 && currentPosition >= 0) {
            val lastView = carouselView.getPageView(currentPosition)
            val view = carouselView.getPageView(position)

            // Items are compared by identity. Moving to another item toggles the active pages,
            // tracks the new page, sends a swipe event and calls the page-change callback. Moving
            // within one multi-page item only toggles the overlay views. Two adjacent ad pages
            // both have a null item, so they count as the same item.
            if (position != currentPosition && carouselItems[currentPosition].item !== carouselItems[position].item) {
                if (view is CarouselItemBindable) {
                    view.setCarouselPageActive(true)
                }

                if (lastView is CarouselItemBindable) {
                    lastView.setCarouselPageActive(false)
                }
                trackPageItems(position)

                UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general).also { event ->
                    event[UsageEvent.CommonEventData.section_id] = section.sectionId
                    event[UsageEvent.CommonEventData.nav_from] =
                        feedItem?.additionalUsage?.get("franchise_source")
                    event[UsageEvent.CommonEventData.number_items] = carouselItems.size
                    event[UsageEvent.CommonEventData.page_num] = position
                    event.submit()
                }
                onHorizontalPageChange.invoke()
            } else if (position != currentPosition) {
                if (lastView is OverlayItemView) {
                    lastView.setCarouselPageActive(false)
                }

                if (view is OverlayItemView) {
                    view.setCarouselPageActive(true)
                }
            }

            // Runs on every selection that passes the outer check, even when the position did not
            // change.
            trackImpression(position)
        }

        currentPosition = position
    }

    private fun trackImpression(position: Int) {
        // Fires only for ad pages that have an impression value and are not yet flagged as logged.
        val ad = carouselItems[position].ad
        if (ad?.getImpressionValue() != null && !ad.impressionLogged) {
            AdRuntime.trackImpression(ad.getImpressionValue(), AdRuntime.ImpressionEvent.IMPRESSION, ad.impression_tracking_urls, ad, null)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val offset = positionOffsetPixels - lastPosition
        // Example: position 0 with positionOffset 0.25 gives 0.25, and with firstPageIndex 1 the
        // pan fraction is 0.75, shifting the background right by three quarters of the width.
        val offsetFraction = position + positionOffset
        val panFraction = computePanFraction(offsetFraction)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = measuredWidth * panFraction
        // Inside the multi-page range the background moves with the finger by the pixel difference
        // since the last call, and automatic panning restarts once scrolling settles at offset 0.
        if (panFraction == 0F) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanningIfNeeded()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panForward(offset)
            }
        }
        lastPosition = positionOffsetPixels
    }

    /**
     * Computes how much the background image should pan as a ratio of
     * the view bounds as you swipe from left to right.
     *
     *
     * When you're on the first or last page, the image will pan to
     * make way for the next or previous image if there is one.
     */
    private fun computePanFraction(offsetFraction: Float): Float {
        // Example: with first 1 and last 3, an offset of 3.5 gives clamp(-0.5, -1, 0), which is
        // -0.5. With no multi-page child both are -1, so any offset of 0 or more yields -1 and the
        // background is pushed a full width left.
        return if (offsetFraction < firstPageIndex) {
            NumberUtil.clamp(firstPageIndex - offsetFraction, 0F, 1F)
        } else if (offsetFraction > lastPageIndex) {
            NumberUtil.clamp(lastPageIndex - offsetFraction, -1F, 0F)
        } else {
            0F
        }
    }

    private fun trackPageItems(position: Int) {
        val pageIndex = carouselItems[position].index
        val pageItem = carouselItems[position].item
        // Only the first page of an item is tracked, so a multi-page item counts once per arrival;
        // ad pages have a null item and are skipped.
        if (pageItem != null && pageIndex == nextPageIndex) {
            pageItem.parentGroup?.let { groupItem ->
                sectionViewUsageTracker?.trackItemsViewed(listOf(pageItem), groupItem)
            }
            if (pageItem.isAlbum) {
                // For albums each child fires its own display trackers instead of the album
                // itself.
                pageItem.items?.forEach(::trackItemDisplay)
            } else {
                trackItemDisplay(pageItem)
            }
        }
    }

    /**
     * Display trackers fire on every call, but viewedItems keeps each item only once, as judged by
     * contains.
     */
    private fun trackItemDisplay(item: FeedItem) {
        val displayTrackers = item.metricValues?.display
        if (displayTrackers != null) {
            AdRuntime.trackMetricValue(displayTrackers, null, false, false)
            if (!viewedItems.contains(item)) {
                viewedItems.add(item)
            }
        }
    }

    /**
     * Exactly one of item and ad is non-null, depending on the constructor used; index is the page
     * number within its item.
     */
    class StoryBoardCarouselItem {
        val item: FeedItem?
        val ad: Ad?
        var index: Int

        constructor(item: FeedItem, index: Int) {
            this.item = item
            ad = null
            this.index = index
        }

        constructor(ad: Ad, index: Int) {
            item = null
            this.ad = ad
            this.index = index
        }
    }

    fun getFeedItem(): FeedItem? {
        return feedItem
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun isDetachable(): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Each subscription is tied to this view through bindView: a starting flip halts
        // background panning, and user feedback events refresh the adapter, so newly hidden items
        // are rebuilt as placeholders by getItemView.
        FlipEvents.events().filter { event ->
            event.state == FlipEvents.FlipState.FLIP_STARTED
        }.subscribeOnComputation().doOnNext {
            panningBackgroundImageView.stopPanning()
        }.bindView(this).subscribe()

        FlipboardManager.getInstance().currentUser.feedbackEvents.events().bindView(this).subscribe {
            carouselView.refreshAdapter(true)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        /* no-op */
    }

    fun getSectionViewUsageTracker(): SectionViewUsageTracker? {
        return sectionViewUsageTracker
    }

    fun setSectionViewUsageTracker(sectionViewUsageTracker: SectionViewUsageTracker?) {
        this.sectionViewUsageTracker = sectionViewUsageTracker
    }

    fun setFeedItem(feedItem: FeedItem?) {
        this.feedItem = feedItem
    }

    override fun getItemViewType(item: StoryBoardCarouselItem, position: Int): Int {
        // All pages report view type 0 to the carousel.
        return 0
    }

    fun setViewFlags(itemViewFlags: FeedItemViews.ViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

     /**
      * Both values are read lazily by getItemView and onPageSelected, so this must be called
      * before pages are created or selected.
      */
     fun setClickListeners(
        onClickListener: View.OnClickListener,
        onHorizontalPageChange: () -> Unit,
    ) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }
}
