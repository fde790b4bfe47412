/*
 * Builds the briefing home screen: it inflates the layout, feeds a RecyclerView through
 * HomeScreenFeedAdapter, collapses and tints a cover header as the list scrolls, and slots ads
 * into the feed through AdManager. Briefing section events from BriefingManager replace the
 * adapter items, and each update reports the visible items to the usage tracker and may ask the ad
 * manager for another ad. The ad manager calls back into getPlacedAds and tryToPlaceAd, so ads are
 * inserted at lastManuallyPlacedPosition. That position is shared state: it is reset to -1 by
 * notifyUpdates, reseeded after layout and advanced by trackVisibleAds. The host must call
 * onResume, onPause and destroy; onPause relies on a flag that onFeedItemClick sets before opening
 * an item page.
 */
package app.briefing.items

import ads.AdQueryConfig
import ads.BriefingNavigator
import ads.IntentFactory
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.consent2.ConsentManager
import app.dialogs.ConfirmDialog
import app.dialogs.ConfirmDialogListener
import drawer.DrawerFilters
import drawer.WebDomainRepository
import app.util2.ActivityTracker
import app.util2.DisplayUtils
import app.util2.DisplayUtils.blendColors
import app.util2.isInDarkTheme
import app.util2.observeOnMain
import app.util2.resolveAttrData
import app.util2.subscribeOnIo
import app.experiments.FeatureFlags
import flipboard.boxer.homescreen.HomeScreenCoverHeaderTitle
import flipboard.briefings.app.R
import flipboard.core.R as CoreR
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLChameleonImageView
import flipboard.gui.SwipeDismissBottomSheetDialog
import flipboard.gui.getContextColor
import flipboard.gui.getContextDimen
import flipboard.gui.section.NotificationBadgeView
import flipboard.gui.section.SectionViewUsageTracker
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.AdManager
import flipboard.service.AdRuntime
import flipboard.service.ReadStateChangedEvent
import flipboard.service.Section
import flipboard.service.SectionsChangedEvent
import flipboard.service.UnreadCountChangedEvent
import flipboard.service.SocialService
import flipboard.service.FlipboardManager
import flipboard.service.ConfigSettingsLoader
import flipboard.service.sharedPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import prefs.PreferenceKey
import app.rx.bindUntilDestroy
import app.rx.bindView
import app.briefing.BriefingSections
import app.zalbenor.SwipeToHomeActivity
import usage.logAdPlacement
import ads.CrashReporter
import ads.PerfTracer

/**
 * Builds the home screen view and keeps its feed, cover header and ads up to date.
 */
class HomeScreenView(
    val activity: SwipeToHomeActivity,
    model: DrawerFilters.FilterView,
    private val isTablet: Boolean,
    navFrom: String,
) {

    /**
     * Mutable copy of the constructor value, because the hide-event handler stops a paused tracker
     * with it and then replaces it with "background" for later start and stop calls.
     */
    private var navFrom: String = navFrom
    /**
     * Usage tracker for the briefing section: it collects visible items, ad impressions, item
     * clicks and viewed counts, is started or resumed in onResume, and is stopped or paused in
     * onPause.
     */
    private val cardState = SectionViewUsageTracker(true)
    /**
     * The ad count is capped by the briefingAdsLimit config value. The two function references are
     * only invoked when the manager places ads, so they read the adapter's items at call time.
     */
    private val adManager = AdManager(
        activity, fromBriefing = true,
        adLimit = ConfigSettingsLoader.getConfig().briefingAdsLimit,
        adQueryConfig = AdQueryConfig(
            allowUnitSizeOverrides = false
        ),
        getPlacedAds = ::getPlacedAds,
        tryToPlaceAd = ::tryToPlaceAd
    )
    /**
     * Besides item clicks, the adapter gets an end-card action that launches the briefing and a
     * mute action that asks for confirmation before hiding a group.
     */
    private val feedAdapter = HomeScreenFeedAdapter(
        adManager,
        ::onFeedItemClick,
        isTablet,
        { BriefingNavigator.launchBriefing(activity, "endcard", "briefing_plus_end_card") },
        { mutedKey ->
            val sheet = ConfirmDialog().apply {
                // The dialog acts only on the positive button; cancelling leaves the group as it
                // is.
                setTitle(CoreR.string.are_you_sure)
                setNegativeButton(CoreR.string.cancel_button)
                setPositiveButton(CoreR.string.hide_confirm_button)
                setListener(object : ConfirmDialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        // Muting runs before reloadItems, so the reload reads the briefing items
                        // after the group has been muted.
                        BriefingManager.muteGroup(mutedKey)
                        reloadItems()
                    }
                })
            }
            sheet.show(activity, "mute_briefing_group")
        }
    )

    private var isFirstLoad = true

    /**
     * Inflated with no parent and without attaching, so the caller must add rootView to a
     * container; the layout_* attributes on the layout's root are not applied, which the lint
     * suppression covers.
     */
    @SuppressLint("InflateParams")
    val rootView: View = LayoutInflater.from(activity).inflate(R.layout.homescreen, null, false)

    /**
     * The wrapper owns the RecyclerView, the SwipeRefreshLayout and the floatingViewCoordinator
     * that the ad code uses for floating ad views.
     */
    private val recyclerWrapper: ActivePageRecyclerViewWrapper = rootView.requireViewById(R.id.homescreen_activepage_recycleview_wrapper)
    private val recyclerView: RecyclerView = recyclerWrapper.recyclerView
    private val swipeRefresh: SwipeRefreshLayout = recyclerWrapper.swipeRefreshLayout

    private val coverHeaderContainer: View = rootView.requireViewById(R.id.homescreen_cover_header_container)
    private val coverHeadingContainer: View = rootView.requireViewById(R.id.homescreen_cover_heading_container)
    private val coverHeadingLayout: View = rootView.requireViewById(R.id.homescreen_cover_heading_layout)
    private val coverHeaderLayout: View = rootView.requireViewById(R.id.homescreen_cover_header_layout)
    private val searchIcon: FLChameleonImageView = rootView.requireViewById(R.id.homescreen_cover_search_icon)
    private val tocIcon: FLChameleonImageView = rootView.requireViewById(R.id.homescreen_cover_toc_icon)
    private val coverHeaderSignInButton: View = rootView.requireViewById(R.id.homescreen_cover_header_flipboard_button)
    private val coverLogo: FLChameleonImageView = rootView.requireViewById(R.id.homescreen_cover_logo)
    private val logoBadge: NotificationBadgeView = rootView.requireViewById(R.id.homescreen_cover_logo_badge)
    private val headerArrow: FLChameleonImageView = rootView.requireViewById(R.id.homescreen_cover_header_arrow)
    private val headerTitle: HomeScreenCoverHeaderTitle = rootView.requireViewById(R.id.homescreen_cover_header_title_container)

    /**
     * coverHeight minus coverMinHeight is the scroll distance over which updateCoverHeader
     * collapses the cover.
     */
    private val coverHeight by activity.getContextDimen(R.dimen.homescreen_cover_height)
    private val coverMinHeight by activity.getContextDimen(R.dimen.homescreen_cover_min_height)
    /**
     * Phones and tablets use different spacing; the value is applied as horizontal padding on both
     * cover containers in init.
     */
    private val itemSpacing by activity.getContextDimen(if (!isTablet) R.dimen.homescreen_item_spacing_phone else R.dimen.homescreen_item_spacing_tablet)
    private val headerElevation by activity.getContextDimen(R.dimen.homescreen_header_elevation)
    /**
     * Restored whenever the feed has items; an empty feed switches the list background to black
     * instead.
     */
    private val backgroundColor = activity.resolveAttrData(CoreR.attr.backgroundDefault)

    /**
     * Tablets get a two-column grid. Each view type listed in viewTypes spans both columns, and
     * every other row takes one column, so two ordinary cards sit side by side.
     */
    private val layoutManager: LinearLayoutManager = if (isTablet) {
        GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val viewType = feedAdapter.getItemViewType(position)
                    return if (viewTypes.contains(viewType)) {
                        spanCount
                    } else {
                        1
                    }
                }
            }
        }
    } else {
        LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    }

    /**
     * Holds the open topic sheet so onResume can tell it that topics changed; the sheet's dismiss
     * callback clears it.
     */
    private var bottomSheet: TopicSearchPresenter? = null

    private val grayColor by activity.getContextColor(R.color.gray_medium)
    private val whiteColor by activity.getContextColor(R.color.white)
    private val brandRedColor by activity.getContextColor(CoreR.color.brand_red)
    /**
     * Last applied collapse fraction, from 0 (expanded) to 1 (collapsed); updateCoverHeader
     * returns early when a new fraction equals it.
     */
    private var coverScrollFraction = 0f
    /**
     * -1 means unset. Otherwise it is the highest adapter position whose ads have already been
     * counted, and it is also the position where new ads are inserted. notifyUpdates resets it,
     * and the global layout listener seeds it again.
     */
    private var lastManuallyPlacedPosition = -1

    // Set when ads were requested before the consent status was known.
    private var adFetchPending = false

    // Set when an item page was opened, so the usage tracker pauses instead of stopping.
    private var sectionReloadPending = false

    /**
     * Makes sure the briefing section exists for the user, then wires refresh, the feed, the
     * header controls and the event subscriptions. Most subscriptions are bound to the
     * RecyclerView and the rest to the activity.
     */
    init {
        // Adds the section only when the user does not have it yet, so repeated construction does
        // not add it twice.
        if (FlipboardManager.instance.currentUser.findSection(BriefingManager.section.sectionId) == null) {
            FlipboardManager.instance.currentUser.addSection(BriefingManager.section, false, false, null, null, null)
        }

        // Pull to refresh.
        swipeRefresh.setOnRefreshListener {
            // The spinner is turned off by the section-state subscription when FetchEnded or
            // FetchFailed arrives, not here.
            BriefingManager.refresh(false)
        }
        swipeRefresh.setColorSchemeResources(CoreR.color.brand_red)

        // Feed.
        recyclerView.apply {
            // Set before any items load; the section-state and loadItems handlers switch it
            // between this color and black depending on whether the feed is empty.
            setBackgroundColor(backgroundColor)

            adapter = feedAdapter
            layoutManager = this@HomeScreenView.layoutManager

            // Two decorations add spacing: one around section headers and one between items, the
            // latter depending on the tablet flag.
            addItemDecoration(SectionHeaderSpacingDecoration())
            addItemDecoration(ItemSpacingDecoration(isTablet))

            // Runs after every layout pass but writes only while the position is -1. For example,
            // if the first layout shows positions 0 to 4, the position becomes 4, and
            // trackVisibleAds later counts only ads placed after it.
            viewTreeObserver.addOnGlobalLayoutListener {
                if (lastManuallyPlacedPosition == -1) {
                    lastManuallyPlacedPosition =
                        this@HomeScreenView.layoutManager.findLastVisibleItemPosition()
                }
            }

            // Listen for scroll events.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Adapter position where the header title last swapped; it sets the threshold for
                // offsetting and swapping in each scroll direction.
                private var lastPosition = 0

                // Rows give their group title, search headings and dismissible headers give their
                // own title, and anything else, including null, gives an empty string.
                private fun getTitle(item: BriefingItem?): String = when (item) {
                    is FeedItemRow -> item.groupTitle
                    is SearchTitleItem -> item.title
                    is DismissibleHeader -> item.title
                    else -> ""
                }

                // Visible items are reported once the list settles, rather than on every scroll
                // callback.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        updateVisibleItems()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val manager = this@HomeScreenView.layoutManager
                    // Load more when fewer than 5 items remain below the last visible one. For
                    // example, with itemCount 40 and last visible 36, 40 - 36 = 4, so a refresh
                    // runs if canLoadMore allows it; this check repeats on each scroll event while
                    // in range.
                    if (manager.itemCount - manager.findLastVisibleItemPosition() < 5 && BriefingManager.canLoadMore()) {
                        // We're near the end of the list. Fetch the next set of items.
                        BriefingManager.refresh(false)
                    }

                    updateCoverHeader()
                    updateHeaderTitle(dy)
                    // Only downward scrolling can move the last visible position past the counted
                    // position, so ad tracking runs only when dy is positive.
                    if (dy > 0) {
                        trackVisibleAds()
                    }
                }

                // While the first visible position is at or beyond lastPosition in the scroll
                // direction, the title moves by dy. When a DismissibleHeader crosses the top, the
                // titles swap from the previous item's title to the header's title, and
                // lastPosition moves to that header.
                fun updateHeaderTitle(dy: Int) {
                    val firstVisiblePos = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (firstVisiblePos > -1) {
                        // The adapter list is indexed directly with the position reported by the
                        // layout manager.
                        val current = feedAdapter.items[firstVisiblePos]
                        val previous = getTitle(feedAdapter.items.getOrNull(firstVisiblePos - 1))
                        val visibleGroup = getTitle(current)
                        // Returning to the top resets the swap threshold, so the next downward
                        // pass swaps titles again from the first header.
                        if (firstVisiblePos == 0) {
                            lastPosition = 0
                        }
                        if (dy < 0) { // Scrolling up
                            if (firstVisiblePos <= lastPosition) {
                                headerTitle.offsetTitles(dy)
                            }
                            if (current is DismissibleHeader &&
                                firstVisiblePos < lastPosition
                            ) {
                                headerTitle.swapTitles(previous, visibleGroup, dy)
                                lastPosition = firstVisiblePos
                            }
                        } else { // Scrolling down
                            if (firstVisiblePos >= lastPosition) {
                                headerTitle.offsetTitles(dy)
                            }
                            if (current is DismissibleHeader && firstVisiblePos > lastPosition) {
                                headerTitle.swapTitles(previous, visibleGroup, dy)
                                lastPosition = firstVisiblePos
                            }
                        }
                    }
                }
            })
        }
        // Runs after the adapter and layout manager are attached to the RecyclerView.
        recyclerWrapper.initialize()

        // Header and cover options.
        var hasTappedNotificationBadge by PreferenceKey.booleanKey(sharedPreferences(), "hasTappedNotificationBadge", false)
        // The local variable is delegated to shared preferences, so setting it here stores the tap
        // and keeps the badge hidden on later launches.
        coverHeaderSignInButton.setOnClickListener {
            // Hide the logo badge and remember that it was tapped.
            if (logoBadge.visibility == View.VISIBLE) {
                logoBadge.visibility = View.GONE
                hasTappedNotificationBadge = true
            }

            BriefingNavigator.launchBriefing(activity, "app_icon", "briefing_plus_flipboard_logo")
        }
        // Signed-in users see the badge only while they have unread notifications; other users see
        // it until they tap the button once.
        if (FlipboardManager.instance.currentUser.isSignedIn) {
            observeCoverVisibility()
        } else if (!hasTappedNotificationBadge) {
            logoBadge.visibility = View.VISIBLE
        }
        tocIcon.setOnClickListener { onTocClick(model) }
        searchIcon.setOnClickListener { onLayoutClick() }
        // Only the horizontal padding changes; the vertical padding from the layout is kept.
        coverHeaderContainer.apply {
            setPadding(itemSpacing, paddingTop, itemSpacing, paddingBottom)
        }
        coverHeadingContainer.apply {
            setPadding(itemSpacing, paddingTop, itemSpacing, paddingBottom)
        }
        // Tapping the cover header scrolls the feed back to the top.
        coverHeaderContainer.setOnClickListener { onBackToTopClick() }

        // Event Bus.
        ActivityTracker.events
            .filter { it is ActivityTracker.ActivityEvent.HideEvent }
            .doOnNext {
                // On an activity hide event, a tracker left paused by an opened item page is
                // stopped now, and later reports use "background" as the origin. Unseen ads past
                // the counted position are then discarded, and their rows are removed so the
                // adapter matches the ad manager.
                if (cardState.isPaused) {
                    cardState.stop(BriefingManager.section, this.navFrom)
                    this.navFrom = "background"
                }
                val removedPositions = adManager.discardUnseenAds(lastManuallyPlacedPosition)
                feedAdapter.removeItems(removedPositions)
            }
            .bindView(recyclerView)
            .subscribe()

        SectionViewUsageTracker.itemViewedEvents()
            .filter { it.sectionId == BriefingManager.section.sectionId }
            .doOnNext {
                // Only viewed-item events for the briefing section are added to the tracker's
                // count.
                cardState.viewedItemCount += it.count
            }
            .bindView(recyclerView)
            .subscribe()

        // Briefing list updates.
        BriefingManager.observeSectionState()
            .subscribeOnIo().observeOnMain()
            .doOnNext {
                // A fresh fetch (not load-more) clears placed ads and floaters before new items
                // arrive; load-more keeps the existing ads. After this step only FetchEnded and
                // FetchFailed pass through.
                if (it is Section.Event.FetchStarted && !it.isLoadMore) {
                    notifyUpdates()
                }
            }
            .filter { it is Section.Event.FetchEnded || it is Section.Event.FetchFailed }
            .doOnNext { event ->
                if (event is Section.Event.FetchFailed) {
                    // After a failure with nothing on screen, loadItems(false) shows whatever
                    // items are already available without starting another refresh, so a failing
                    // fetch does not loop.
                    event.throwable.printStackTrace()
                    if (feedAdapter.items.isEmpty()) {
                        loadItems(false)
                    }
                } else {
                    // Positions are read after the next layout through post, so the usage report
                    // sees the new items; ads are requested unless the user is ad-free.
                    feedAdapter.updateItems(BriefingManager.getBriefingItems())
                    recyclerView.post { updateVisibleItems() }
                    if (!FeatureFlags.isAdFree()) {
                        tryFetchAds()
                    }
                }

                // Both outcomes stop the pull-to-refresh spinner and pick the list background by
                // emptiness.
                swipeRefresh.isRefreshing = false
                if (feedAdapter.items.isEmpty()) {
                    recyclerView.setBackgroundResource(CoreR.color.black)
                } else {
                    recyclerView.setBackgroundColor(backgroundColor)
                }
            }
            .bindUntilDestroy(activity)
            .subscribe()

        // Read-state changes are throttled to the last event in each 4-second window.
        SocialService
            .scopeEvents
            .events()
            .filter { it is ReadStateChangedEvent }
            .throttleLast(4, TimeUnit.SECONDS)
            .subscribeOnIo().observeOnMain()
            .doOnNext {
                // Only refresh while the feed is scrolled to the top.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    // Refreshing only at scroll offset 0 keeps the list from changing under a user
                    // who is reading further down.
                    BriefingManager.refresh(false)
                }
            }
            .bindView(recyclerView)
            .subscribe()

        // A change to the section list re-reads the items but, unlike a fetch, leaves placed ads
        // as they are.
        SocialService
            .scopeEvents
            .events()
            .filter { it is SectionsChangedEvent }
            .map { it as SectionsChangedEvent }
            .doOnNext {
                feedAdapter.updateItems(BriefingManager.getBriefingItems())
            }
            .bindView(recyclerView)
            .subscribe()

        // An anonymous user with no section that has a briefing category id is reported as a
        // non-fatal error with the section titles, then the user is reset and the upgrade flow
        // restarts.
        val anonSessionForSects = FlipboardManager.instance.currentUser
        // An anonymous user needs at least one section with a briefing category id.
        if (anonSessionForSects.isAnonymous &&
            anonSessionForSects.sections.none { it.meta.briefingCategoryId != null }
        ) {
            CrashReporter.reportNonFatal(
                IllegalStateException("Anonymous Briefing user had no valid sections"),
                FlipboardManager.instance.currentUser.sections
                    .joinToString { s -> s.title ?: "Missing title" }
            )
            FlipboardManager.instance.resetUserByFlap()
            BriefingSections.restartUpgrade(activity)
        }

        // Fetch the pending ads once the [ConsentManager] is ready.
        ConsentManager.consentStatusFlow
            .events()
            .bindUntilDestroy(activity)
            .observeOnMain()
            .doOnNext {
                // Acts only when tryFetchAds deferred a fetch while consent was pending. The flag
                // is cleared before the retry, so the retry can set it again if consent is still
                // pending.
                if (adFetchPending) {
                    val log = AdRuntime.log
                    if (log.isEnabled) {
                        // The main logger logs under the bare tag; any other ad logger appends its
                        // name to the tag.
                        Log.d(
                            if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                            "consent ready is called, fetch an Ad"
                        )
                    }
                    adFetchPending = false
                    tryFetchAds()
                }
            }
            .doOnError { throwable: Throwable -> CrashReporter.reportNonFatal(throwable, null) }
            .subscribe()
    }

    /**
     * Only the ad manager is released here; the subscriptions end with the RecyclerView or the
     * activity they are bound to.
     */
    fun destroy() {
        adManager.release()
    }

    /**
     * Hides floating ad views without removing them; notifyUpdates is what removes them.
     */
    fun pauseFloatingViews() {
        recyclerWrapper.floatingViewCoordinator.setFloatersVisible(false)
    }

    fun updateCoverHeader() {
        // If the first visible position is 0, the collapse amount is the scroll offset capped at
        // coverExpansion; otherwise the cover is fully collapsed. For example, with coverHeight
        // 300 and min 100, coverExpansion is 200, and an offset of 70 gives a fraction of 0.35.
        val coverExpansion = coverHeight - coverMinHeight
        val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePos != RecyclerView.NO_POSITION) {
            val coverScrollAmount =
                if (firstVisiblePos == 0) {
                    recyclerView.computeVerticalScrollOffset().coerceAtMost(coverExpansion).toFloat()
                } else {
                    coverExpansion.toFloat()
                }
            val coverScrollFraction = coverScrollAmount / coverExpansion
            if (coverScrollFraction == this.coverScrollFraction) {
                // Prevent duplicate call
                return
            }
            this.coverScrollFraction = coverScrollFraction
            // The heading alpha is 1 - fraction * 3.5, so it is fully faded by a fraction of about
            // 0.286; at 0.35 it clamps to 0. translationY is -70 * 0.7 = -49, so the heading moves
            // slower than the list.
            if (coverScrollFraction > 0f) {
                // Update the fade level on the cover heading.
                coverHeadingLayout.alpha = (1 - coverScrollFraction * 3.5f).coerceIn(0f, 1f)
                // Move up the cover heading.
                coverHeadingLayout.translationY = -coverScrollAmount * 0.7f
            } else {
                coverHeadingLayout.alpha = 1f
                coverHeadingLayout.translationY = 0f
            }
            // The reduced-contrast background color is resolved again on every call that passes
            // the duplicate check.
            coverHeaderLayout.setBackgroundColor(activity.resolveAttrData(CoreR.attr.backgroundReducedContrast))

            // Show cover header text if past spacing threshold.
            val scrollThreshold = (coverHeight - coverMinHeight * 2).toFloat()

            // The threshold is coverHeight - 2 * coverMinHeight, so header opacity rises over the
            // last coverMinHeight of collapse. With 300 and 100, the threshold is 100, an amount
            // of 150 gives 0.5, and the maximum amount of 200 gives exactly 1.
            if (coverScrollAmount >= scrollThreshold) {
                updateCoverAlpha((coverScrollAmount - scrollThreshold) / coverMinHeight)
                val firstItem =
                    BriefingManager.getBriefingItems().firstOrNull()
                // Shows the first briefing item's stripped title, with an empty previous title and
                // no offset.
                headerTitle.swapTitles(
                    "",
                    firstItem?.strippedTitle ?: "",
                    0
                )
            } else {
                updateCoverAlpha(0f)
            }

            // Fade out divider.
            val topItemHolder = recyclerView.findViewHolderForAdapterPosition(0)
            // Only the holder at adapter position 0 is faded, and only when it has a divider. With
            // coverExpansion 200, fading starts at 90 and spans 90 * 0.47 = 42.3, so the alpha is
            // 0.5 at about 111 and reaches 0 at about 132.
            if (topItemHolder is FeedItemViewHolder && topItemHolder.hasDivider) {
                val dividerView =
                    topItemHolder.divider
                val fadeStart = coverExpansion * 0.45f

                if (coverScrollAmount >= fadeStart) {
                    // Start fading at 45% of scroll.
                    val fraction =
                        (coverScrollAmount - fadeStart) / (fadeStart * 0.47f)
                    dividerView.alpha = (1 - fraction).coerceAtLeast(0f)
                } else {
                    dividerView.alpha = 1f
                }
            }

            // The title is visible only when the cover is fully collapsed and the feature flag is
            // on; INVISIBLE keeps its layout space.
            if (coverScrollFraction >= 1f) {
                headerTitle.visibility = if (FeatureFlags.isCoverTitleEnabled()) View.VISIBLE else View.INVISIBLE
            } else {
                headerTitle.visibility = View.INVISIBLE
            }
        }
    }

    fun onPause() {
        // After an item page opened, the tracker is paused so returning resumes the same session,
        // and the flag is cleared; any other pause ends the session with the current origin.
        if (sectionReloadPending) {
            cardState.pause()
            sectionReloadPending = false
        } else {
            cardState.stop(BriefingManager.section, navFrom)
        }
    }

    fun onResume() {
        // An expired briefing clears ads and empties the adapter. A feed that is merely empty is
        // loaded from what is available, with a forced refresh if nothing is there.
        if (BriefingManager.isExpired()) {
            notifyUpdates()
            feedAdapter.updateItems(emptyList())
        } else if (feedAdapter.items.isEmpty()) {
            loadItems(true)
        }

        if (isFirstLoad) {
            isFirstLoad = false
        }

        // Lets an open topic sheet pick up topic changes made while the screen was away.
        bottomSheet?.notifyTopicsChanged()

        // Resumes a session paused by onPause; otherwise it starts a new one with the current
        // origin.
        if (cardState.isPaused) {
            cardState.resume()
        } else {
            cardState.start(BriefingManager.section, navFrom)
        }
        updateVisibleItems()
    }

    /**
     * Re-reads items without touching placed ads or the counted position.
     */
    private fun reloadItems() {
        feedAdapter.updateItems(BriefingManager.getBriefingItems())
    }

    private fun notifyUpdates() {
        // The unseen ads are discarded using the old position before it is reset to -1, which lets
        // the layout listener seed it again. Floaters and the ad manager's state are cleared last.
        PerfTracer.trace("HomeScreenFeedAdapter:notifyUpdates")
        val removedPositions = adManager.discardUnseenAds(lastManuallyPlacedPosition)
        feedAdapter.removeItems(removedPositions)
        lastManuallyPlacedPosition = -1
        recyclerWrapper.floatingViewCoordinator.removeAll()
        adManager.resetAds()
    }

    private fun loadItems(refreshIfEmpty: Boolean) {
        // Items are read on the IO scheduler and applied on the main thread.
        Observable.defer { Observable.just(BriefingManager.getBriefingItems()) }
            .subscribeOnIo()
            .subscribeOnIo().observeOnMain()
            .doOnNext { items ->
                if (items.isNotEmpty()) {
                    recyclerView.setBackgroundColor(backgroundColor)
                    notifyUpdates()
                    feedAdapter.updateItems(items)
                    recyclerView.post { updateVisibleItems() }
                    if (!FeatureFlags.isAdFree()) {
                        tryFetchAds()
                    }
                } else {
                    // Only onResume passes true; the failure path passes false so it does not
                    // trigger another refresh.
                    if (refreshIfEmpty) {
                        BriefingManager.refresh(true)
                    }
                    recyclerView.setBackgroundResource(CoreR.color.black)
                }
            }
            .subscribe()
    }

    /**
     * Logs the ads that scrolled into view and requests more ads.
     */
    private fun trackVisibleAds() {
        // Counts ads placed between the counted position and the last visible position. Each ad is
        // handled once because the counted position then advances to the last visible one.
        val lastVisiblePos = layoutManager.findLastVisibleItemPosition()
        val lastPlacedPos = lastManuallyPlacedPosition
        if (lastVisiblePos > lastPlacedPos) {
            for (adHolder in adManager.getPlacedAdsInRange(lastPlacedPos, false, lastVisiblePos, true).values) {
                // The placement index and section are set and logged only while the tracker has no
                // ad impressions yet; later ads only add to the impression count.
                if (cardState.adImpressionCount == 0) {
                    val placementIndex = getAdPlacementIndex(adHolder)
                    adHolder.ad.placementIndex = placementIndex
                    adHolder.ad.sectionId = BriefingManager.section.sectionId
                    logAdPlacement(BriefingManager.section, placementIndex, 0, null, adHolder.ad)
                }
                cardState.onAdImpression()
                val ad = adHolder.ad
                // Ads of type "no-ad" report their impression tracking URLs as skipped.
                if (ad.ad_type == "no-ad") {
                    adManager.reportTrackingUrls(ad, ad.impression_tracking_urls, AdRuntime.ImpressionEvent.SKIPPED)
                }
            }
            // After the counted position moves forward, a fetch is tried for the next slot.
            lastManuallyPlacedPosition = lastVisiblePos
            tryFetchAds()
        }
        // Runs on every downward scroll, whether or not the counted position moved.
        feedAdapter.removeAdsAt(layoutManager.findFirstVisibleItemPosition(), recyclerWrapper.floatingViewCoordinator)
    }

    /**
     * Counts the feed items up to the given ad, expanding item groups.
     */
    private fun getAdPlacementIndex(adHolder: AdRuntime.AdHolder): Int {
        // Counts only rows, groups and ads, and each group adds its size. For example, [row, group
        // of 3, ad] gives -1 + 1 = 0, then 3, then 4 for the ad. If the ad is not found, the
        // result is the total count minus 1.
        val countedItems = feedAdapter.items.filter { it is FeedItemRow || it is FeedItemGroup || it is AdItem }
        var index = -1
        for (item in countedItems) {
            index += if (item is FeedItemGroup) item.feedItems.size else 1
            if ((item as? AdItem)?.adHolder == adHolder) {
                break
            }
        }
        return index
    }

    /**
     * Synchronized on this view. Ads are requested only when briefing ads are enabled and the
     * counted position is at or before the last DismissibleHeader. For example, with the header at
     * 12, a position of 10 fetches and 15 does not. With no header, the index is -1, so only an
     * unset position passes.
     */
    @Synchronized
    private fun tryFetchAds() {
        val enableBriefingAds = ConfigSettingsLoader.getConfig().enableBriefingAds
        val lastFilledPosition = lastManuallyPlacedPosition
        val lastHeaderIndex = feedAdapter.items.indexOfLast { it is DismissibleHeader }
        if (enableBriefingAds &&
            (lastFilledPosition <= lastHeaderIndex)
        ) {
            val measuredWidth = recyclerView.width
            val measuredHeight = recyclerView.height

            // Before the list is laid out its size is 0, and the method returns without marking a
            // pending fetch; later scroll or fetch events call it again.
            if (measuredWidth <= 0 || measuredHeight <= 0) {
                return
            }

            if (ConsentManager.isConsentStatusPending) {
                // Consent status is not ready. Open the gate and tryFetchAds() will be called once consent status is ready.
                val log = AdRuntime.log
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "Waiting for consent status to fetch ads"
                    )
                }
                // The consent subscription in init checks this flag and retries once consent is
                // known.
                adFetchPending = true
                return
            }

            // The size is sent in dp and the height excludes the cover header; the slot is the
            // counted position where tryToPlaceAd will insert the ad.
            adManager.tryToLoadAd(
                section = BriefingManager.section,
                adQueryFeedId = "flipboard/briefing",
                width = DisplayUtils.pxToDp(measuredWidth, activity).toInt(),
                height = DisplayUtils.pxToDp(measuredHeight - coverHeaderLayout.height, activity).toInt(),
                adSlot = lastManuallyPlacedPosition,
                itemsAvailable = 0,
                fromInline = false,
                floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator,
            )
        }
    }

    private fun onLayoutClick() {
        // The layout icon opens the topic sheet with "briefing_layout" as its origin.
        showSheet(from = "briefing_layout")
    }

    private fun onTocClick(model: DrawerFilters.FilterView) {
        // Section taps open the section, and the menu opens the overflow menu. While the drawer is
        // open, isHidden is false, so activity swiping is turned off until the drawer hides again.
        val drawerViewController = WebDomainRepository(
            activity, model, true,
            { section ->
                BriefingNavigator.openSection(activity, ValidSectionLink(section.remoteId, title = section.title), true, "briefing_toc")
            },
            includeBriefingPlusItem = !FlipboardManager.instance.currentUser.isAnonymous,
            onMenuClick = { view -> BriefingOverflowMenu.show(activity, view) },
            onOpenDrawer = {
                isHidden
                -> activity.setSwipeEnabled(!isHidden)
            },
            screenFrom = "briefing_toc"
        )
        // The content height and the peek height both match the feed's height, so the sheet opens
        // covering the whole feed area.
        drawerViewController.view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            recyclerView.height
        )
        SwipeDismissBottomSheetDialog(activity).run {
            setContentView(drawerViewController.view)
            setSwipeDismissable(true)
            setCanceledOnTouchOutside(true)
            behavior.peekHeight = recyclerView.height
            show()
        }
        drawerViewController.onOpened(null, "briefing_layout")
    }

    private fun onBackToTopClick() {
        // The tap is logged before the smooth scroll to position 0.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "briefing_back_to_top")
            submit()
        }
        recyclerView.smoothScrollToPosition(0)
    }

    private fun onFeedItemClick(feedItem: FeedItem, source: String) {
        // Every click is counted. Sections with a valid link open as sections, videos open their
        // video URL or else the source URL, and any other item opens an item page.
        cardState.itemClickCount += 1
        val briefingSection = BriefingManager.section
        val detailSectionLink = feedItem.detailSectionLink?.toValidSectionLink()
        if (feedItem.isSection() && detailSectionLink != null) {
            BriefingNavigator.openSection(
                activity, detailSectionLink, true, "section_item", section = briefingSection
            )
        } else if (feedItem.isVideo()) {
            IntentFactory.openUrl(activity, feedItem.title, feedItem.videoUrl ?: feedItem.sourceURL, "section_item")
        } else {
            // Set so the next onPause pauses the tracker instead of stopping it.
            sectionReloadPending = true
            IntentFactory.openItem(activity, feedItem, source, briefingSection)
        }
        // The slide-up transition applies to all three branches.
        activity.overridePendingTransition(CoreR.anim.slide_up, CoreR.anim.nothing)
    }

    /**
     * Maps each AdItem's adapter position to its holder in position order; for example, [row, ad
     * A, row, ad B] gives {1 to A, 3 to B}.
     */
    private fun getPlacedAds(): TreeMap<Int, AdRuntime.AdHolder> = feedAdapter.items
        .mapIndexedNotNull { index, listItem -> (listItem as? AdItem)?.adHolder?.let { index to it } }
        .toMap(TreeMap())

    private fun tryToPlaceAd(adHolder: AdRuntime.AdHolder) {
        // Inserts at the counted position, which is also the slot passed to tryToLoadAd.
        feedAdapter.insertAd(lastManuallyPlacedPosition, adHolder)
    }

    /**
     * Returns the visible list items, with item groups expanded into single items.
     */
    private fun getVisibleItems(): List<ListItem> {
        // Both positions must be inside the adapter's item count, otherwise the result is empty.
        // Groups expand into single items, rows become single items, EmptyItem becomes a
        // placeholder, and other types are dropped.
        val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePos = layoutManager.findLastVisibleItemPosition()
        val itemCount = feedAdapter.itemCount
        if (firstVisiblePos > -1 && firstVisiblePos < itemCount && lastVisiblePos > -1 && lastVisiblePos < itemCount) {
            return feedAdapter.items.subList(firstVisiblePos, lastVisiblePos + 1).flatMap { item ->
                when (item) {
                    is FeedItemGroup -> item.feedItems.map { SingleFeedItem(it, item.navFrom) }
                    is FeedItemRow -> listOf(SingleFeedItem(item.feedItem, item.navFrom))
                    is EmptyItem -> listOf(PlaceholderItem())
                    else -> emptyList()
                }
            }
        }
        return emptyList()
    }

    private fun updateVisibleItems() {
        // Report the visible feed items to the usage tracker.
        val visibleItems = getVisibleItems()
        val feedItems = visibleItems
            .filterIsInstance(SingleFeedItem::class.java)
            .map { it.feedItem }
        // The tracker gets only the feed items plus a separate flag for whether a placeholder is
        // on screen.
        cardState.updateVisibleItems(
            feedItems,
            BriefingManager.section, navFrom
        )
        cardState.placeholderVisible = visibleItems
            .any { it is PlaceholderItem }
    }

    /**
     * Shows the logo badge while the user has unread notifications.
     */
    private fun observeCoverVisibility() {
        // Subscribed only for signed-in users; the badge shows while the user's unread
        // notification count is above 0.
        SocialService
            .scopeEvents
            .events()
            .filter { it is UnreadCountChangedEvent }
            .map { it as UnreadCountChangedEvent }
            .subscribeOnIo().observeOnMain()
            .doOnNext {
                logoBadge.visibility = if (FlipboardManager.instance.currentUser.unreadNotificationCount > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            .bindView(recyclerView)
            .subscribe()
    }

    /**
     * Shows the AdCardView Bottom Sheet
     */
    private fun showSheet(from: String) {
        // Kept in bottomSheet until its dismiss callback clears it.
        val sheet = TopicSearchPresenter(activity, navFrom = from)
        bottomSheet = sheet
        TopicSearchPresenter.show(
            activity, sheet,
            onDismiss = { bottomSheet = null }
        )
    }

    // Updates cover header according to the layout scroll
    private fun updateCoverAlpha(alphaF: Float) {
        // alphaF runs from 0 when expanded to 1 when collapsed. The background alpha is 255 *
        // alphaF on a mutated drawable, so other users of the same drawable keep their alpha, and
        // elevation scales up to headerElevation. Icon tints blend white with the theme's active
        // tint, and the logo blends white with brand red, each weighted by 1 - alphaF; in a dark
        // theme both icon colors are white.
        val minusAlphaF = 1 - alphaF
        coverHeaderLayout.background.mutate().alpha = (255 * alphaF).toInt()
        coverHeaderLayout.elevation = alphaF * headerElevation

        // Interpolate the icons' and logo tints.
        val activeIconTint = if (activity.isInDarkTheme()) {
            whiteColor
        } else {
            grayColor
        }

        val inactiveIconTint = whiteColor
        searchIcon.setDefaultColor(
            blendColors(
                activeIconTint,
                inactiveIconTint,
                minusAlphaF
            )
        )
        tocIcon.setDefaultColor(
            blendColors(
                activeIconTint,
                inactiveIconTint,
                minusAlphaF
            )
        )
        headerArrow.setDefaultColor(
            blendColors(
                activeIconTint,
                inactiveIconTint,
                minusAlphaF
            )
        )
        coverLogo.setDefaultColor(
            blendColors(
                brandRedColor,
                inactiveIconTint,
                minusAlphaF
            )
        )
    }

}
