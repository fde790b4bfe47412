/*
 * Presents one section's feed as a vertical list of items, with ads placed among them as the user
 * scrolls. Section events fill FeedItemsAdapter, and an optional action bar sits above a
 * swipe-to-refresh recycler that is letterboxed on large screens. The shared SectionStateHolder
 * keeps the last visible item per section and restores it later. While scrolling, the presenter
 * moves currentIndex and scrollOffset forward and asks AdManager for ads. AdManager calls back
 * into getPlacedAds and tryToPlaceAd, which read the adapter. onCreate must run first: it
 * subscribes to events and then either refreshes or replays cached events.
 */
package app.feed

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adtargeting.BrandSafetyTargeting
import app.boards.inviteContributorsToMagazine
import app.boards.showMagazineSettingsMenu
import app.boards.PersonalizationHelper
import app.boards.SectionPresenter
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.flip.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.OverflowMenu
import flipboard.gui.TopRowSpacingItemDecoration
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.currentCompletelyVisibleViewHolders
import flipboard.gui.section.ProfileUserActions
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.SectionViewUsageTracker as SectionUsageSession
import flipboard.gui.section.SimilarStoriesInserter as SimilarArticleHandler
import flipboard.gui.section.openItem
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section.Meta as NglFeedConfig
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdRuntime as FLAdManager
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.PrefetchHelper
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.service.isOwnedBy
import flipboard.service.SectionErrorHandler
import flipboard.service.User
import flipboard.space.TopicSpaceView
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import flipboard.service.AdRuntime
import app.util2.AppStateMonitor
import app.util2.DisplayUtils
import app.util2.resolveAttrData
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import ads.AdQueryConfig
import app.rx.LoggingDisposableObserver as ObserverAdapter
import app.rx.bindTo
import flipboard.gui.section.SectionViewUsageTracker
import ads.SectionActionHandler
import ads.SectionStateHolder
import ads.flipboardActivity
import ads.reportError
import ads.showSnackbar
import ads.trackReadMoreTap
import app.consent2.ConsentManager
import java.util.TreeMap
import kotlin.math.max

/**
 * Wires a Section to its view tree, its adapter and its ad pipeline; the parentSection and
 * subsections are passed on to the adapter, the action bar and the section switcher.
 */
class SectionFeedView(
        activity: FlipboardActivity,
        model: SectionStateHolder,
        private val section: Section,
        navFrom: String,
        private val showReadMoreOnFlipboardButton: Boolean,
        private val isInHomeCarousel: Boolean,
        private val headerHeight: Int = 0,
        private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
        private val parentSection: Section? = null,
        private val subsections: List<ValidSectionLink>? = null,
        subsectionsBarState: TopicSpaceView.SavedState? = null,
        navFromSection: Section? = null,
        navFromItem: FeedItem? = null,
        hideActionBar: Boolean = false,
) : SectionPresenter(section, model, navFrom) {

    /**
     * Kept as a property because the constructor parameter is not stored, and companion handlers
     * such as onFlipClick reach it through the presenter.
     */
    private val activity = activity
    /**
     * Set by requestAds when consent is still pending; the consentReady subscription in onCreate
     * clears it and repeats the request.
     */
    private var waitingForConsent = false
    /**
     * The two callbacks are bound to this presenter and read adapter, which is assigned further
     * down, so AdManager may only call them after construction has finished.
     */
    private val adManager = AdManager(
            activity,
            false,
            adQueryConfig = AdQueryConfig(),
            getPlacedAds = ::getPlacedAds,
            tryToPlaceAd = ::tryToPlaceAd,
    )
    private val feedConfig: NglFeedConfig = section.nglFeedConfig
    private val adLayoutHelper = AdInteractionHandler(activity, adManager)
    private val pageSize = DisplayUtils.pageSize()
    /**
     * Height left for feed content below the bars and the header; for example, a 2000 px screen
     * with a 150 px carousel bar, a 100 px header and a 120 px bottom nav leaves 1630 px, while
     * outside the carousel only the action bar and header are subtracted.
     */
    private val viewportHeight = if (isInHomeCarousel) {
        DisplayUtils.screenHeight(activity) -
                activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) -
                headerHeight -
                activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
    } else {
        DisplayUtils.screenHeight(activity) -
                activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height) -
                headerHeight
    }

    /**
     * The same vertical, non-reversed manager is used by the recycler, the adapter, the snap
     * helper, the scroll listener and similar-article insertion.
     */
    override val layoutManager: LinearLayoutManager = LinearLayoutManager(this.activity, RecyclerView.VERTICAL, false)
    override val usageSession: SectionUsageSession = SectionUsageSession(isInHomeCarousel, parentSection, navFromSection, navFromItem)

    /**
     * Supplies the recycler, the swipe-refresh layout and the floatingViewCoordinator that the ad
     * calls use.
     */
    private val recyclerWrapper: ActivePageRecyclerViewWrapper = ActivePageRecyclerViewWrapper(activity)

    /**
     * Null in the home carousel or when hideActionBar is set, so every later use goes through ?.
     * or a null check; inside apply, this is the bar and this@SectionFeedView is the presenter
     * handed to the companion handlers.
     */
    @SuppressLint("InflateParams")
    private val actionBar: FeedActionBar? = if (isInHomeCarousel || hideActionBar) {
        null
    } else {
        FeedActionBar(activity).apply {
            backButton.setOnClickListener { onBackButtonClick(model, this) }
            flipboardButton.setOnClickListener { onFlipboardButtonClick(this) }
            sectionTitleView.setOnClickListener { onSectionTitleClick(this@SectionFeedView, this, section) }
            shareButton.setOnClickListener { onShareClick(this@SectionFeedView) }
            flipButton?.setOnClickListener { onFlipClick(this@SectionFeedView) }
            flipComposeButton.setOnClickListener { onFlipComposeClick(section, this) }
            personalizeButton.setOnClickListener { onPersonalizeClick(this@SectionFeedView, section, this) }
            setNavFrom("layout")
            // Bound once here and again on every MetadataProcessed event, so the bar follows
            // metadata that arrives after creation.
            bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            overflowButton.setOnClickListener { view -> onOverflowClick(this, section, this@SectionFeedView, view) }
        }
    }
    /**
     * rootView is the outermost view: the vertical LinearLayout itself, or the FrameLayout that
     * wraps it on large screens.
     */
    override val rootView: View = LinearLayout(activity).apply {
        setBackgroundColor(resolveAttrData(flipboardActivity, R.attr.backgroundDefault))
        orientation = LinearLayout.VERTICAL

        if (actionBar != null) {
            addView(actionBar, LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
            // Fade the section title out while the header scrolls away
            recyclerWrapper.setOnHeaderViewVisibilityChange { y ->
                if (y <= 50) {
                    // Alpha falls linearly with y: y 0 gives 1.0, y 25 gives 0.5, y 50 gives 0;
                    // above 50 the title is INVISIBLE, so it keeps its space in the bar.
                    actionBar.sectionTitleView.alpha = (50 - y) / 50f
                    actionBar.sectionTitleView.visibility = View.VISIBLE
                } else {
                    actionBar.sectionTitleView.alpha = 0f
                    actionBar.sectionTitleView.visibility = View.INVISIBLE
                }
            }
        }
        addView(recyclerWrapper, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            // In the carousel the recycler starts below the carousel title bar, the same height
            // subtracted in viewportHeight.
            topMargin = if (isInHomeCarousel) {
                resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            } else {
                0
            }
        })
    }.run {
        // On large screens the column is capped at package_max_width and centered on a letterbox
        // background.
        if (FlipboardManager.instance.isLargeScreen()) {
            FrameLayout(activity).apply {
                setBackgroundColor(resolveAttrData(context, R.attr.packageLetterboxBackground))
                addView(this@run, FrameLayout.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.package_max_width), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        } else {
            this
        }
    }

    /**
     * currentIndex is the last adapter position already checked for ads, and -1 means not measured
     * yet or reset by a fresh fetch. scrollOffset counts items since the last placed ad.
     */
    private var currentIndex = -1
    private var scrollOffset = 0
    /**
     * True once FetchStarted has been seen; until then ItemAdded events only show the spinner, and
     * FetchEnded copies section.items in one pass.
     */
    private var started = false

    /**
     * Similar articles found through navBarController come back through tryInsertSimilarArticle,
     * and mute changes come back through notifyMutedSourcesChanged.
     */
    private val navBarController = SectionActionHandler(activity, parentSection, section, onUserSelectedSubsection, model, navFromItem, ::notifyMutedSourcesChanged, "layout", SimilarArticleHandler(section, ::tryInsertSimilarArticle))

    private val adapter = FeedItemsAdapter(activity, layoutManager, adManager, section, parentSection, subsections, subsectionsBarState, navBarController, adLayoutHelper, feedConfig, isInHomeCarousel, pageSize, viewportHeight, usageSession)

    override val recyclerView: RecyclerView = recyclerWrapper.recyclerView.apply {
        layoutManager = this@SectionFeedView.layoutManager
        adapter = this@SectionFeedView.adapter
        addItemDecoration(TopRowSpacingItemDecoration(1, headerHeight))
        // The adapter's insert handler also works as an item decoration, so it is attached to the
        // recycler as well.
        val similarArticleHandler = this@SectionFeedView.adapter.articleInsertHandler
        addItemDecoration(similarArticleHandler)

        // Snapping is used only when the ad runtime is enabled; a child is a snap target only if
        // its view type is one FeedItemsAdapter.isSnappable accepts.
        if (AdRuntime.enabled()) {
            CarouselSnapHelper { child ->
                FeedItemsAdapter.isSnappable(this@SectionFeedView.layoutManager.getItemViewType(child))
            }.attachToRecyclerView(this)
        }

        // Before the first layout, findLastVisibleItemPosition has no positions to report, so a
        // one-shot listener removes itself and records the index after layout, unless a scroll has
        // set it already.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                    view.removeOnLayoutChangeListener(this)
                    if (currentIndex == -1) {
                        currentIndex = this@SectionFeedView.layoutManager.findLastVisibleItemPosition()
                    }
                }
            })
        } else if (currentIndex == -1) {
            // Already laid out: the starting index is read right away, and only if nothing has set
            // it yet.
            currentIndex = this@SectionFeedView.layoutManager.findLastVisibleItemPosition()
        }
    }

    private val swipeRefreshLayout: SwipeRefreshLayout = recyclerWrapper.swipeRefreshLayout.apply {
        // Static feeds cannot be pulled to refresh; onCreate does not refresh them either, and
        // they are filled from cached events.
        if (section.isStaticFeed()) {
            isEnabled = false
        }
        setColorSchemeResources(R.color.brand_red)
        setOnRefreshListener { onRefreshSection(section) }
        // The spinner starts at the bottom of the header and travels down by the pull offset, so
        // it never draws over the header.
        setProgressViewOffset(false, headerHeight,
                flipboardActivity.resources.getDimensionPixelSize(R.dimen.home_carousel_pull_to_refresh_offset) + headerHeight)
    }

    /**
     * Flattens the visible package items into their FeedItems through collectFeedItems.
     */
    override fun getFeedItems(): List<FeedItem> = adapter.getVisibleItems().collectFeedItems()

    /** The screen is shown again after a stop: the visit to the section starts again. */
    fun onRestart() = onSectionEntered()

    /**
     * Stops any pending similar-article lookup, passing whether loading has finished.
     */
    override fun setLoadingState(loading: Boolean, refreshing: Boolean) {
        super.setLoadingState(loading, refreshing)
        navBarController.similarArticleHandler?.cancel(!loading)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The wrapper is set up before any listeners or subscriptions are attached to its views.
        recyclerWrapper.initialize()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Acts only when scrolling comes to rest on a loaded feed. It prefetches the next
                // five items and records lastVisible?.id as this section's saved position.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && hasLoaded) {
                    prefetchItems(adapter.getUpcomingItems(5))
                    val lastVisible = adapter.lastVisibleItem
                    model.savedPositions[section] = lastVisible?.id
                    if (lastVisible != null) {
                        if (LOG.isEnabled) {
                            Log.d(if (LOG == Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}",
                                    "[${section.title}] save position at item: ${lastVisible.id} - ${lastVisible.legacyItem.title}")
                        }
                        // Only holders that are fully on screen re-check their paywall.
                        recyclerView.currentCompletelyVisibleViewHolders().forEach {
                            if (it is GenericItemViewHolder) {
                                it.refreshPaywall()
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Ad work runs only on downward scrolls that show positions beyond currentIndex;
                // for example, with currentIndex 4 and lastVisible 7, positions 4 to 7 are checked
                // for placed ads.
                if (dy > 0) {
                    // Check if an ad needs to be requested
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    if (lastVisible > currentIndex) {
                        // Check if anything on the screen could use an ad
                        val adHolders = adManager.getPlacedAdsInRange(currentIndex, false, lastVisible, true)
                        adHolders.values.forEach { holder ->
                            val ad = holder.ad
                            model.usageSessions[section]?.onAdPlaced()

                            // A "no-ad" placeholder still takes its slot, but its impression URLs
                            // are reported as SKIPPED.
                            if (ad.ad_type == "no-ad") {
                                adManager.reportTrackingUrls(holder.ad, holder.ad.impression_tracking_urls, FLAdManager.ImpressionEvent.SKIPPED)
                            }

                            // first throws unless the holder belongs to an AdItem in
                            // adapter.items, so a holder returned for the range must still be in
                            // the adapter.
                            val adItem = findAdItem(holder)
                            val index = indexOfAd(adItem)
                            val drift = adItem.drift

                            ad.placementIndex = index
                            ad.sectionId = section.remoteId

                            // ad.position is 1-based here, so position - 1 is logged and recorded
                            // as the ad's zero-based number.
                            SectionViewUsageTracker.recordAdPlacement(section, index, holder.ad.position - 1, drift, holder.ad)

                            if (LOG.isEnabled) {
                                Log.d(if (LOG == Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}",
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $index, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift")
                            }
                        }

                        // -1 stands for no ad in the range.
                        val firstAdPosition = adHolders.keys.minOrNull() ?: -1
                        if (firstAdPosition > -1) {
                            // Reset the scroll offset if an ad was placed
                            scrollOffset = 0
                        }

                        // Counting starts after the later of the first ad and the last checked
                        // position. With currentIndex 4 and no ad, positions 5 to 7 are added to
                        // scrollOffset. With an ad at 6, the offset resets and only position 7 is
                        // counted; coerceAtMost keeps the start at or below lastVisible.
                        val bufferSize = max(firstAdPosition, currentIndex) + 1
                        val pageItems = adapter.items.subList(bufferSize.coerceAtMost(lastVisible), lastVisible + 1)
                        scrollOffset += pageItems.totalCount()
                        // Advanced before requestAds so the request sees the new index and offset,
                        // and the next scroll looks only at new positions.
                        currentIndex = lastVisible

                        requestAds()
                    }
                }
            }
        })

        // When the app goes to the background, pending usage events for this section are submitted
        // and unseen ads are dropped from both the ad manager and the adapter; the stream is bound
        // to the recycler.
        subscriptions.add(AppStateMonitor.events()
                .filter { it is AppStateMonitor.Event.Background }
                .doOnNext {
                    val session = model.usageSessions[section]
                    if (session != null && session.hasPendingEvents()) {
                        model.usageSessions[section]?.submit(section, navFrom)
                    }
                    val discardedPositions = adManager.discardUnseenAds(currentIndex)
                    adapter.removeAds(discardedPositions)
                }
                .bindTo(recyclerView)
                .subscribe())

        // Updates and removals of single items by id are applied to the adapter on the main
        // thread.
        subscriptions.add(FlipboardManager.instance.user.itemEvents.events()
                .observeOnMain()
                .doOnNext { event ->
                    if (event is SocialService.ItemUpdated) {
                        adapter.updateItem(event.itemId, event.update)
                    } else if (event is SocialService.ItemRemoved) {
                        adapter.removeItem(event.itemId)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // An item the user hid (or removed from a magazine) gives way to the row that says so.
        subscriptions.add(FlipboardManager.instance.user.hideEvents.stream
                .filter { it is SocialService.HiddenItemEvent }
                .map { it as SocialService.HiddenItemEvent }
                .observeOnMain()
                .doOnNext { event -> event.item.id?.let { adapter.hideItem(it, event.messageResId) } }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // Only the followed section (the parent if there is one) refreshes the follow and
        // personalize buttons.
        subscriptions.add(User.scopeEvents.events()
                .filter { it is FollowingChangedEvent }
                .map { it as FollowingChangedEvent }
                .observeOnMain()
                .doOnNext { followingChangedEvent ->
                    val followedSection = parentSection ?: section
                    if (followedSection.remoteId == followingChangedEvent.section.remoteId) {
                        actionBar?.updateFollowAndPersonalizeButtons(followedSection)
                    }
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // A new fetch drops the saved position before the event is handled, so stale positions are
        // never restored into the new content. A stream error stops the spinner, shows a snackbar
        // and is reported.
        subscriptions.add(section.eventBus.events()
                .observeOnMain()
                .doOnNext { event ->
                    if (event is Section.Event.FetchStarted) {
                        model.savedPositions.remove(section)
                    }
                    onSectionEvent(event)
                }
                .doOnError {
                    swipeRefreshLayout.isRefreshing = false
                    showSnackbar(rootView, activity, R.string.something_wrong_error_message, -1)
                    reportError(it, "Error occurred during NGL feed processing")
                }
                .bindTo(rootView)
                .subscribeWith(ObserverAdapter()))

        // Restore the saved scroll position if there is one, otherwise refresh the section
        val savedItemId = model.savedPositions[section]
        // Static feeds take the replay branch even without a saved position, so they never refresh
        // here; the refresh result decides whether the spinner shows.
        if (savedItemId == null && !section.isStaticFeed()) {
            val refreshing = FeedRefresher.refresh(section, false, true)
            swipeRefreshLayout.isRefreshing = refreshing
        } else {
            if (LOG.isEnabled) {
                Log.d(if (LOG == Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}",
                        "[${section.title}] try restore position at item: $savedItemId")
            }
            // Cached events go through the same handler as live ones, and on FetchEnded the list
            // jumps to the saved item's index.
            subscriptions.add(section.cachedEvents()
                    .observeOnMain()
                    .doOnNext { event ->
                        onSectionEvent(event)
                        if (savedItemId != null && event is Section.Event.FetchEnded) {
                            val index = adapter.indexOfItem(savedItemId)
                            if (LOG.isEnabled) {
                                Log.d(if (LOG == Logger.main) Logger.tag else "${Logger.tag}: ${LOG.name}",
                                        "[${section.title}] item found; restoring position to: $savedItemId")
                            }
                            recyclerView.scrollToPosition(index)
                        }
                    }
                    .bindTo(rootView)
                    .subscribeWith(ObserverAdapter()))
        }

        // Runs on the IO scheduler; only a request that was earlier held back for consent is
        // repeated.
        subscriptions.add(ConsentManager.consentReady().events()
                .subscribeOnIo()
                .doOnNext {
                    if (waitingForConsent) {
                        val log = FLAdManager.log
                        if (log.isEnabled) {
                            Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                    "[${section.title}] consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        requestAds()
                    }
                }
                .doOnError { throwable -> reportError(throwable, null) }
                .subscribe())
    }

    /**
     * Unseen ads are discarded while currentIndex still holds, before the manager is released and
     * the base teardown runs.
     */
    override fun onDestroy() {
        adManager.discardUnseenAds(currentIndex)
        adManager.release()
        super.onDestroy()
    }

    /**
     * Reports the items on screen to this section's usage session under model.title.
     */
    override fun show() {
        model.usageSessions[section]?.onItemsDisplayed(adapter.getVisibleItems(), section, model.title)
    }

    /**
     * On entry, and again through onRestart, the visible items are tracked and the next five are
     * prefetched.
     */
    override fun onSectionEntered() {
        super.onSectionEntered()
        trackVisibleItems(adapter.getVisibleItems())
        prefetchItems(adapter.getUpcomingItems(5))
    }

    /**
     * Turns section events into adapter, ad and spinner changes; started decides whether items
     * arrive one by one or in bulk at FetchEnded.
     */
    private fun onSectionEvent(event: Section.Event) {
        when (event) {
            is Section.Event.FetchStarted -> {
                started = true
                // A fetch that is not load-more starts over: unseen ads are discarded while the
                // old index still holds, then the list, the index, the offset, the floating views
                // and the ad state are all reset.
                if (!event.isLoadMore) {
                    adapter.clear()
                    adManager.discardUnseenAds(currentIndex)
                    currentIndex = -1
                    scrollOffset = 0
                    recyclerWrapper.floatingViewCoordinator.removeAll()
                    adManager.resetAds()
                }
            }
            is Section.Event.MetadataProcessed -> {
                if (section.isMagazine) {
                    section.updateMagazineInfo()
                }
                actionBar?.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.Event.ItemAdded -> {
                if (started) {
                    val validItem = event.item.toValidItem()
                    if (validItem != null) {
                        adapter.addItem(validItem)
                    }
                } else {
                    // Items added before any FetchStarted are not inserted here; they come from
                    // section.items when FetchEnded arrives.
                    swipeRefreshLayout.isRefreshing = true
                }
            }
            is Section.Event.FetchEnded -> {
                swipeRefreshLayout.isRefreshing = false
                // No fetch was seen, as in a cached replay, so every valid item in section.items
                // is added at once.
                if (!started) {
                    for (item in section.items) {
                        val validItem = item.toValidItem()
                        if (validItem != null) {
                            adapter.addItem(validItem)
                        }
                    }
                }
                // Open a preselected first item directly
                val validItem = section.items.firstOrNull()?.toValidItem()
                // A preselected first item opens at most once per state holder, with no transition
                // animation.
                if (validItem != null && validItem.legacyItem.preselected && !model.preselectedItemOpened) {
                    model.preselectedItemOpened = true
                    openItem(validItem, section, activity = activity, isPreselected = true, sourceView = null, navFrom = model.title)
                    activity.overridePendingTransition(0, 0)
                    // A deep link that holds only that one item closes this screen, so it does not
                    // stay behind the opened item.
                    if (section.items.size == 1 && section.isFromDeepLink()) {
                        activity.finish()
                    }
                }
                if (section.showsEndOfFeedCard()) {
                    adapter.addEndOfFeedCard()
                }
                // Visible items are tracked only once the feed counts as loaded, while prefetching
                // runs on every fetch end.
                if (hasLoaded) {
                    trackVisibleItems(adapter.getVisibleItems())
                }
                prefetchItems(adapter.getUpcomingItems(5))
            }
            is Section.Event.FetchFailed -> {
                swipeRefreshLayout.isRefreshing = false
                SectionErrorHandler.handle(activity, section.feedType, section.remoteId, event.throwable, isInHomeCarousel)
            }
            else -> Unit
        }
    }

    private fun trackVisibleItems(items: List<PackageItem>) {
        model.usageSessions[section]?.onItemsDisplayed(items, section, model.title)
    }

    /**
     * Picks items through PrefetchHelper, honouring the section's prefetch setting, and queues
     * them on the shared prefetcher.
     */
    private fun prefetchItems(items: List<PackageItem>) {
        val itemsToPrefetch = PrefetchHelper.collectPrefetchItems(items.collectFeedItems(), false, section.isPrefetchEnabled())
        FlipboardManager.instance.itemPrefetcher.enqueue(itemsToPrefetch)
    }

    /**
     * Inserts a similar article right after the last visible item.
     * @param item the FeedItem to insert
     */
    private fun tryInsertSimilarArticle(item: FeedItem) {
        val validItem = item.toValidItem()
        if (validItem != null) {
            // insertIndex is zero or less when findLastVisibleItemPosition() returns -1 or lower, and nothing is inserted
            // then.
            val insertIndex = layoutManager.findLastVisibleItemPosition() + 1
            if (insertIndex > 0) {
                LOG.debug("Inserting item at $insertIndex.")
                // For example, with position 3 as the last visible one, the article goes in at 4,
                // just below what is on screen.
                adapter.insertSimilarArticle(validItem, insertIndex)
            }
        }
    }

    private fun notifyMutedSourcesChanged() {
        adapter.notifyMutedSourcesChanged()
    }

    /**
     * Requests nothing until the recycler has a size. While consent is pending, it sets
     * waitingForConsent and returns. Otherwise it passes the size in dp, truncated by toInt and
     * with the height reduced by the adapter's header offset, together with currentIndex,
     * scrollOffset and orientation.
     */
    private fun requestAds() {
        val width = recyclerView.width
        val height = recyclerView.height
        if (width > 0 && height > 0) {
            if (ConsentManager.isWaitingForConsent()) {
                val log = FLAdManager.log
                if (log.isEnabled) {
                    Log.d(if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                            "[${section.title}] Waiting for consent status to fetch ads")
                }
                waitingForConsent = true
                return
            }
            adManager.tryToLoadAd(
                    section,
                    section.remoteId,
                    DisplayUtils.pxToDp(width, activity).toInt(),
                    DisplayUtils.pxToDp(height - adapter.headerOffset, activity).toInt(),
                    currentIndex,
                    scrollOffset,
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    recyclerWrapper.floatingViewCoordinator,
                    ::getNeighboringUrls,
                    ::getBrandSafetyTargetingKeys,
            )
        }
    }

    /**
     * The adapter places the ad relative to currentIndex and is handed advanceAdPosition as the
     * lambda to call.
     */
    private fun tryToPlaceAd(adHolder: FLAdManager.AdHolder) {
        adapter.placeAd(adHolder, placementContext, currentIndex, recyclerWrapper.floatingViewCoordinator) {
            adManager.advanceAdPosition()
        }
    }

    /**
     * Builds a fresh map on each call of every AdItem with a holder, keyed by adapter position;
     * TreeMap keeps the keys in ascending order.
     */
    private fun getPlacedAds(): TreeMap<Int, FLAdManager.AdHolder> {
        val ads = TreeMap<Int, FLAdManager.AdHolder>()
        adapter.items.forEachIndexed { index, packageItem ->
            (packageItem as? AdItem<*>)?.holder?.let { holder -> holder as FLAdManager.AdHolder
                ads[index] = holder
            }
        }
        return ads
    }

    private fun findAdItem(holder: FLAdManager.AdHolder) = adapter.items.filterIsInstance<AdItem<*>>().first { it.holder == holder }

    /**
     * Index among items that are ItemInfo, AdItem or PackageItem, or -1 if the item is not among
     * them.
     */
    private fun indexOfAd(packageAdItem: AdItem<*>): Int {
        return adapter.items.filter { it is ItemInfo<*> || it is AdItem<*> || it is PackageItem }.indexOf(packageAdItem)
    }

    /**
     * Both targeting inputs are taken from the adapter around currentIndex.
     */
    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargeting = adapter.getBrandSafetyTargetingKeys(currentIndex)

    private fun getNeighboringUrls(): List<String> = adapter.getNeighboringUrls(currentIndex)

    /**
     * A pull to refresh shows the spinner only if the refresh actually started.
     */
    private fun onRefreshSection(section: Section) {
        swipeRefreshLayout.isRefreshing = FeedRefresher.refresh(section, false, true)
    }

    /**
     * Callbacks for each ad outcome: shown, clicked (with the tapped view), dismissed and failed.
     */
    interface AdEventListener {
        fun onAdShown(ad: Ad)

        fun onAdClicked(ad: Ad, view: View)

        fun onAdDismissed(ad: Ad)

        fun onAdFailed(ad: Ad)
    }

    /**
     * The handlers take the presenter or the bar explicitly, so the action bar's listeners need no
     * inner references.
     */
    companion object {
        private val LOG = Logger.create("curated package")

        /**
         * With briefing plus, it tracks the tap and finishes with a pop animation; otherwise it
         * starts the home intent and finishes.
         */
        private fun openFlipboard(actionBar: FeedActionBar) {
            if (FlipboardManager.instance.isBriefingPlus()) {
                trackReadMoreTap(actionBar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                actionBar.flipboardActivity.overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                actionBar.flipboardActivity.finish()
            } else {
                val intent = actionBar.flipboardActivity.createHomeIntent("single_item_back")
                actionBar.flipboardActivity.launchAndFinish(intent)
            }
        }

        /**
         * Customizing targets the parent section when there is one, and the dismiss result is
         * passed on as whether anything changed.
         */
        private fun onPersonalizeClick(presenter: SectionFeedView, section: Section, actionBar: FeedActionBar) {
            val targetSection = presenter.parentSection ?: section
            BoardCustomizePresenter.show(
                    actionBar.flipboardActivity,
                    targetSection,
                    UsageEvent.MethodEventData.personalize,
                    "layout_nav_bar",
                    onDismissed = { changed: Boolean ->
                        PersonalizationHelper.onPersonalized(actionBar.flipboardActivity, targetSection, "layout_nav_bar", changed)
                    },
            )
        }

        /**
         * Builds the overflow menu in a fixed order. Back-to-top always appears, and flip appears
         * for non-private sections. Share appears for topics, profiles and storyboards. Owner
         * tools appear for magazines, mute, block and report for other users' sections, and
         * leaving for contributors who are not the owner.
         */
        private fun onOverflowClick(actionBar: FeedActionBar, section: Section, presenter: SectionFeedView, view: View) {
            val menu = OverflowMenu(actionBar.flipboardActivity, view)
            menu.addItem(R.string.back_to_top) { presenter.scrollToTop(false) }
            if (!section.isPrivate()) {
                menu.addItem(R.string.action_sheet_flip_item_into_magazine) {
                    SocialHelper.flipSection(actionBar.flipboardActivity, section, "layout")
                }
            }
            if (section.isTopicFeed() || section.isProfile || section.isStoryboard()) {
                menu.addItem(R.string.share_button) {
                    SocialHelper.shareSection(actionBar.flipboardActivity, section, "layout_nav_bar", null)
                }
            }
            // Ownership controls both the magazine tools and whether the
            // remove-self-from-contributors item appears.
            val isOwner = section.isOwnedBy(FlipboardManager.instance.user)
            if (section.isMagazine && isOwner) {
                menu.addItem(R.string.invite_button_title) {
                    val magazine = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)
                    if (magazine != null) {
                        magazine.inviteContributorsToMagazine(actionBar.flipboardActivity, null, "section_item")
                    }
                }
                menu.addItem(R.string.edit_magazine_title) {
                    FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)?.let { showMagazineSettingsMenu(actionBar.flipboardActivity, section, it, UsageEvent.MethodEventData.overflow_menu, "layout") }
                }
            }
            // Mute, block and report are left out of the current user's own section.
            if (!section.isCurrentUserSection()) {
                if (section.isProfile) {
                    val profileSectionLink = section.meta.profileSectionLink
                    if (profileSectionLink != null) {
                        menu.addItem(R.string.show_less_mute_user) {
                            FlipboardManager.instance.user.muteLinkAuthor(profileSectionLink)
                        }
                    }
                    if (section.authorUserId != null) {
                        // The label switches between block and unblock depending on the author's
                        // current block state.
                        val text = actionBar.context.getString(
                                if (section.isAuthorBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name,
                                section.title)
                        menu.addTitledItem(text) { ProfileUserActions.toggleBlockUser(section, actionBar.flipboardActivity) }
                    }
                }
                if (section.isUserGenerated()) {
                    val authorUserId = section.authorUserId
                    if (authorUserId != null) {
                        menu.addItem(R.string.flag_inappropriate) {
                            // The report dialog names the author by username, falling back to the
                            // section title or an empty string.
                            ProfileUserActions.showReportUserDialog(actionBar.flipboardActivity, authorUserId, section.meta.authorUsername ?: section.title.orEmpty(), section)
                        }
                    }
                }
            }
            if (!isOwner && FlipboardManager.instance.user.isContributorSection(section)) {
                menu.addItem(R.string.action_sheet_remove_self_from_contributors) {
                    tryRemoveSelfFromContributors(actionBar.flipboardActivity, section)
                }
            }
            menu.show()
        }

        /**
         * A screen opened with "push_notification" as its title goes home through openFlipboard
         * instead of just finishing.
         */
        private fun onBackButtonClick(model: SectionStateHolder, actionBar: FeedActionBar) {
            if (model.title == "push_notification") {
                openFlipboard(actionBar)
            } else {
                actionBar.flipboardActivity.finish()
            }
        }

        private fun onFlipboardButtonClick(actionBar: FeedActionBar) {
            openFlipboard(actionBar)
        }

        private fun onSectionTitleClick(presenter: SectionFeedView, actionBar: FeedActionBar, section: Section) {
            // With a parent section, the switcher also gets the sibling subsections and the
            // selection callback.
            if (presenter.parentSection != null) {
                FastSectionSwitcher(actionBar.flipboardActivity, section, presenter.parentSection, presenter.subsections, presenter.onUserSelectedSubsection).show()
            } else {
                FastSectionSwitcher(actionBar.flipboardActivity, section).show()
            }
        }

        private fun onShareClick(presenter: SectionFeedView) {
            // Share delegates to navBarController.openSectionFeed with the nav-bar source tag.
            presenter.navBarController.openSectionFeed("layout_nav_bar")
        }

        private fun onFlipClick(presenter: SectionFeedView) {
            SocialHelper.flipSection(presenter.activity, presenter.getSection(), "layout_nav_bar")
        }

        private fun onFlipComposeClick(section: Section, actionBar: FeedActionBar) {
            // The flip_compose usage event is submitted before the compose screen starts.
            SectionViewUsageTracker.createEvent(section.feedId, "flip_compose").submit()
            val intent = ItemFlipPresenter.newFlipIntent(actionBar.context, section, "layout_nav_bar")
            actionBar.context.startActivity(intent)
        }
    }
}
