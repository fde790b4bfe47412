/*
 * Shows one Section as a paged flip view. The constructor picks either a horizontal layout with a
 * page scrubber or a bare vertical FlipView, and wires a SectionPaginator that pushes rebuilt page
 * groups into the SectionAdapter. onCreate must run before pages appear: it creates the adapter,
 * restores saved paginator state and page index, adds over-flip pages at both ends, and subscribes
 * to several event streams, keeping every subscription in disposables so onDestroy can release
 * them. setLoadingState and activity show/hide events move the view between active and inactive,
 * toggling the paginator and starting or stopping usage tracking through a compare-and-set flag.
 * Item clicks open the item and report tracking and ad clicks, and toolbar menu items dispatch to
 * section actions.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.flip.ItemFlipPresenter
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.android.material.snackbar.Snackbar
import app.community.CommunityJoinPrompt
import app.util2.ActivityTracker
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.observeOnIo
import app.boards.FeedScrollHost
import app.boards.showViewAllMembers
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.flip.PageOffsetNotifier
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.search.SearchPhoneActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserService
import flipboard.model.toValidItem
import flipboard.service.AdRuntime
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.ItemMapBuilder
import flipboard.service.Section
import flipboard.service.SocialAccountDialogs
import flipboard.service.SocialService
import flipboard.space.TopicSpaceView
import flipboard.util.Logger
import flipboard.util.SocialHelper
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import com.trello.rxlifecycle4.android.ActivityEvent
import app.rx.bindView
import settings.FeatureFlagsSettingsFragment
import ads.CrashReporter.reportNonFatal
import ads.DialogFactory.dismissSnackbar
import ads.findActivity
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Logger used by onClick; its debug message is only written when this logger is enabled.
 */
private val sectionViewLog = Logger.create("sectionview")

/**
 * Most constructor arguments are plain parameters copied into private vals in init; only active
 * and activity are declared as properties directly. The class is the click listener for item views
 * and the toolbar menu listener, and it answers FeedScrollHost's scroll and state calls.
 */
class SectionView(
    originalNavFrom: String,
    parentSection: Section? = null,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    showToolbar: Boolean,
    section: Section,
    subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: TopicSpaceView.SavedState? = null,
    onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    followButtonEnabled: Boolean,
    enableFlipToRefresh: Boolean,
    launchedFromOtherApp: Boolean,
    suppressMagazineCover: Boolean,
    inHomeCarousel: Boolean = false, openSocialCard: Boolean = false,
    private var active: Boolean,
    private val activity: FlipboardActivity
) : FeedScrollHost, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private val originalNavFrom: String

    private val parentSection: Section?
    private val showToolbar: Boolean

    // The section on display; getSection returns originalSection, which init sets to this same
    // object.
    private val section: Section
    private val subsections: List<ValidSectionLink>?
    private val subsectionsBarState: TopicSpaceView.SavedState?
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?

    private val followButtonEnabled: Boolean
    private val enableFlipToRefresh: Boolean
    private val launchedFromOtherApp: Boolean
    private val inHomeCarousel: Boolean
    private val openSocialCard: Boolean

    // Every subscription made in onCreate is added here, so onDestroy can dispose them all and
    // then clear the list.
    private val disposables: MutableList<Disposable> = ArrayList()

    // True between onActivated and onDeactivated. Activity show and hide events only affect
    // tracking while this is set, and onDestroy reads it to decide whether a final deactivation is
    // needed.
    private var visible = false

    // Guards tracker.start and tracker.stop with compareAndSet so repeated starts or stops have no
    // effect; for example, a ShowEvent arriving while already started does nothing. The
    // ActivityTracker events are observed on the IO scheduler, so this flag may be changed off the
    // main thread.
    private val sectionStarted = AtomicBoolean()

    private val tracker: SectionViewUsageTracker

    // Navigation source handed to the tracker. It starts as originalNavFrom and is replaced by
    // stopTracking's argument after each real stop, so a session restarted after the app returns
    // from the background reports "background".
    private var navFrom: String

    // Null until onCreate runs; the paginator callback, the scrubber's right label and
    // getFeedItems all check it before use.
    private var adapter: SectionAdapter? = null

    // Undo snackbar shown by returnToTopOfFeed; it is dismissed and cleared when the view returns
    // to the top again or the section's items change.
    private var snackbar: Snackbar? = null

    /**
     * @return the root view of this SectionView, holding the flip view.
     */
    val containerView: View

    /**
     * @return the [FlipView] that this SectionView is managing
     */
    val pageView: FlipView

    // Set only with the scrubber layout; null in the plain vertical FlipView layout.
    private val scrubber: SectionScrubber?
    private val paginator: SectionPaginator
    private val flipView: FlipView
    private var pendingFlag = false
    // While the flip state is anything other than IDLE, the global ignoreClicks flag is set, which
    // makes onClick return early. Once idle, the paginator is told which page now rests on screen.
    private val flipStateListener: (FlipView.FlipState) -> Unit = { state: FlipView.FlipState ->
        FlipboardManager.instance.ignoreClicks = state != FlipView.FlipState.IDLE
        if (state == FlipView.FlipState.IDLE) {
            val displayedPageIndex = flipView.getCurrentPageIndex()
            paginator.onPageIdle(displayedPageIndex)
        }
    }
    // Sends the flip view's current width and height to the paginator on every global layout pass;
    // added in onCreate and removed in onDestroy.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updatePaginatorSize() }

    private val originalSection: Section

    init {
        this.originalNavFrom = originalNavFrom
        this.parentSection = parentSection
        this.showToolbar = showToolbar
        this.section = section
        this.subsections = subsections
        this.subsectionsBarState = subsectionsBarState
        this.onSubsectionSelected = onSubsectionSelected
        this.followButtonEnabled = followButtonEnabled
        this.enableFlipToRefresh = enableFlipToRefresh
        this.launchedFromOtherApp = launchedFromOtherApp
        this.inHomeCarousel = inHomeCarousel
        this.openSocialCard = openSocialCard
        // This tracker is shared with the paginator and the adapter, so counters such as flipCount
        // are updated from several places.
        this.tracker = SectionViewUsageTracker(
            inHomeCarousel = inHomeCarousel,
            parentSection = parentSection,
            navFromSection = navFromSection,
            navFromItem = navFromItem
        )
        navFrom = originalNavFrom

        // The layout choice comes from a global setting. With the scrubber layout, the flip view
        // is looked up in the inflated layout and flips horizontally. Otherwise a FlipView is
        // created in code, flips vertically and is itself the container view.
        if (FlipboardManager.instance.useScrubberLayout) {
            containerView = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = containerView.findViewById<FlipView>(R.id.section_view_flipview)!!
            val sectionScrubber: SectionScrubber = containerView.findViewById<SectionScrubber>(R.id.section_view_scrubber)!!
            scrubber = sectionScrubber
            flipView.setOrientation(FlipView.Orientation.HORIZONTAL)
            // Keeps the scrubber's position in step with the page shown.
            flipView.addOnPageChangeListener { position: Int, _: Boolean ->
                scrubber?.setPosition(position)
            }
            sectionScrubber.setScrubberListener(ScrubberListener(flipView))
            sectionScrubber.setLeftLabelClick { view: View? -> flipView.setCurrentPageIndex(0, true) }
            // Jumps to the last page, adapter.count - 1; does nothing before onCreate has set the
            // adapter.
            sectionScrubber.setRightLabelClick { view: View? ->
                val adapterLocal: SectionAdapter? = adapter
                if (adapterLocal != null) {
                    flipView.setCurrentPageIndex(adapterLocal.count - 1, true)
                }
            }
        } else {
            scrubber = null
            flipView = FlipView(activity)
            flipView.setOrientation(FlipView.Orientation.VERTICAL)
            flipView.setId(R.id.section_flip_view)
            containerView = flipView
        }

        // The paginator delivers rebuilt page groups through this callback; groups produced before
        // the adapter exists are dropped here.
        paginator = SectionPaginator(
            section,
            { groups ->
                var adapterLocal: SectionAdapter? = adapter
                if (adapterLocal != null) {
                    adapterLocal!!.setGroups(groups)
                }
            },
            suppressMagazineCover,
            activity,
            inHomeCarousel,
            tracker,
            originalNavFrom,
            openSocialCard
        )
        flipView.setOffscreenPageLimit(2)
        pageView = flipView
        pageView.addOnFlipStateChangeListener(flipStateListener)
        // On each page change the view notifies the paginator, counts a flip, and maps the
        // position against the paginator's page keys. On reaching the second page (index 1), it
        // offers the group magazine prompt if the section has at least one item that is not its
        // cover.
        pageView.addOnPageChangeListener { position: Int, _: Boolean ->
            paginator.onPageSelected(position)
            tracker.flipCount = tracker.flipCount + 1
            ItemMapBuilder.mapPosition(position, paginator.pageKeys)
            if (position == 1 && section.items.any { !it.isSectionCover() }) {
                showGroupMagazinePrompt(flipView.findActivity(), section)
            }
        }
        originalSection = section
    }

    // Returns null when the paginator has no content, so nothing is restored later. Otherwise it
    // saves the paginator bundle and the current page index under the keys that onCreate reads
    // back, and adds a breadcrumb naming the section.
    override fun getSavedInstanceState(): Bundle? {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
            return if (paginator.hasContent()) {
                val bundle = Bundle()
                bundle.putBundle("paginator", paginator.saveState())
                bundle.putInt("section_page_index", flipView.getCurrentPageIndex())
                bundle
            } else {
                null
            }
    }

    private fun updatePaginatorSize() {
        paginator.updateSize(flipView.getWidth(), flipView.getHeight())
    }

    // Page 0, or a negative index, counts as the top.
    override fun isAtTop(): Boolean {
        return pageView.getCurrentPageIndex() <= 0
    }

    override fun isScrollable(): Boolean {
        return pendingFlag
    }

    override fun getSection(): Section? {
        return originalSection
    }

    override fun restoreScrollPosition(position: Int) {
        pageView.setCurrentPageIndex(position, true)
    }

    // Remembers the current page before jumping to page 0 so the undo snackbar can return there.
    // Any earlier snackbar is dismissed first, so at most one is tracked at a time.
    override fun returnToTopOfFeed(alsoOfferUndo: Boolean) {
        val restorePosition = pageView.getCurrentPageIndex()
        pageView.setCurrentPageIndex(0, true)
        snackbar?.let { dismissSnackbar(it) }
        snackbar = null
        if (alsoOfferUndo) {
            snackbar = showUndoScrollToTopSnackbar(pageView, restorePosition)
        }
    }

    // Returns the items of the group at the current page index. Returns null when there is no
    // adapter, no groups, or the index lies past the end of the groups list.
    override fun getFeedItems(): List<FeedItem>? {
        var adapterLocal: SectionAdapter? = adapter
        if (adapterLocal != null) {
            val groups = adapterLocal.getGroups()

            if (groups != null) {
                val currentFeedGroup = groups.getOrNull(pageView.getCurrentPageIndex())
                if (currentFeedGroup != null) {
                    return currentFeedGroup.items
                }
            }
        }
        return null
    }

    override fun refreshFeed() {}

    // Only a real change of active dispatches the page offset and, when not loading, runs
    // onActivated or onDeactivated. The item tracker's visibility is set on every call regardless.
    // For example, setLoadingState(true, true) on an inactive view marks it active without calling
    // onActivated, and a later call with active still true does not call it either.
    override fun setLoadingState(active: Boolean, loading: Boolean) {
        if (this.active != active) {
            this.active = active
            PageOffsetNotifier.dispatchPageOffset(containerView, this.active)

            if (!loading) {
                if (active) {
                    onActivated()
                } else {
                    onDeactivated()
                }
            }
        }
        paginator.getItemTracker().setVisible(active)
    }

    // Handles taps on item views, whose tag holds the FeedItem.
    override fun onClick(v: View) {
        // Set by flipStateListener while a flip is under way.
        if (FlipboardManager.instance.ignoreClicks) {
            return
        }

        var flipItem = v.tag as FeedItem?
        if (flipItem == null || flipItem.isSectionCover()) {
            val log = sectionViewLog
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "View had a null tag or item is section cover, can't handle click"
                )
            }
            return
        }

        val section: Section = section
        // Items that toValidItem rejects are ignored once the null and cover checks have passed.
        val item = flipItem.toValidItem() ?: return

        // Similar-item roundups (items carrying their similar stories) open with index 0 and the
        // "story_roundup" source; every other item passes null and "layout".
        val isRoundup = !flipItem.similarItems.isNullOrEmpty()
        SectionItemOpener.open(
            item, section, if (isRoundup) 0
            else null, activity, false, v, if (isRoundup) "story_roundup"
            else "layout"
        )

        paginator.getItemTracker().onItemClick(flipItem)
        tracker.itemClickCount = tracker.itemClickCount + 1

        // A click inside a group that carries an ad is reported to AdRuntime.
        if (flipItem.getParentGroup() != null) {
            val flintAd = flipItem.getParentGroup()!!.getFlintAd()
            if (flintAd != null) {
                AdRuntime.trackClick(null, flintAd)
            }
        }

        // The native ad click is taken from the item itself only for a storyboard item with its
        // own ad. For every other item it is taken from the parent group, and with no parent group
        // no ad click is made.
        if (!(flipItem.isStoryBoard() && flipItem.flintAd != null)) {
            flipItem = flipItem.getParentGroup()
        }

        if (flipItem != null) {
            val ad: NativeCustomFormatAd? = flipItem.dfpNativeCustomTemplateAd
            ad?.performClick("collection")
        }
    }

    // The adapter receives this view as both its click listener and its menu listener, plus a
    // back-to-top action, the menu opener and a flip counter; its last lambda lets it ask the
    // paginator to show a group.
    override fun onCreate(savedInstanceState: Bundle?) {
        val openMenu = View.OnClickListener { view: View? ->
            openSectionMenu()
        }
        val adapter: SectionAdapter = SectionAdapter(
            activity,
            section,
            parentSection,
            subsections,
            subsectionsBarState,
            onSubsectionSelected,
            this,
            this,
            { v: View? -> returnToTopOfFeed() },
            openMenu,
            { tracker.flipCount = tracker.flipCount + 1 },
            navFrom,
            showToolbar,
            followButtonEnabled,
            launchedFromOtherApp,
            tracker,
            inHomeCarousel
        ) { group: Group -> paginator.showGroup(group) }
        this.adapter = adapter

        // Takes the "paginator" bundle when it is saved; otherwise the paginator is restored with
        // null.
        val paginatorState: Bundle? = if (savedInstanceState != null && savedInstanceState.getBundle("paginator") != null
        ) savedInstanceState.getBundle("paginator") else null

        paginatorState?.let { FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId) }


        // Paginator state is restored before the adapter is attached to the flip view.
        paginator.restoreState(paginatorState)
        pageView.setAdapter(adapter)
        // The saved page is applied only when it lies in 0 until adapter.count; with 5 pages, a
        // saved index of 5 is reported instead of applied. A bundle without the key yields 0,
        // which is still reported if the adapter is empty.
        if (savedInstanceState != null) {
            val restorePosition: Int = savedInstanceState.getInt("section_page_index")

            if (adapter.count > restorePosition && restorePosition >= 0) {
                flipView.setCurrentPageIndex(restorePosition)
            } else {
                // Report the unexpected index instead of restoring it.
                reportNonFatal(
                    IllegalStateException("Restored page index doesn't exist"),
                    "Index was " + restorePosition + ", but adapter size was " + adapter.count
                )
            }
        }
        // Flipping past the first page shows the pull-to-refresh page; its listener refreshes the
        // section when released past 0.9 of the over-flip progress.
        if (enableFlipToRefresh) {
            val overFlip: PullToRefreshPage =
                LayoutInflater.from(activity)
                    .inflate(R.layout.pull_to_refresh, pageView, false) as PullToRefreshPage

            val listener = RefreshOverFlipListener(overFlip, this)
            pageView.setOverFlipStartPage(overFlip, listener)
        }
        val shouldLoadMore = ConfigSettingsLoader.getConfig()
            .loadMore == "disabled"
        if (shouldLoadMore) {
            val loadMoreFlip: PullToRefreshPage =
                LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pageView, false) as PullToRefreshPage
            loadMoreFlip.stateNotOverFlipTextId = R.string.flip_up_to_load_more
            loadMoreFlip.stateOverFlipTextId = R.string.release_to_load_more

            val loadMoreListener: LoadMoreOverFlipListener = LoadMoreOverFlipListener(loadMoreFlip, this)
            pageView.setOverFlipEndPage(loadMoreFlip, loadMoreListener)
        } else {
            val background: View = View(activity)
            background.setBackgroundColor(activity.getColorCompat(R.color.header_grey))
            pageView.setOverFlipEndPage(background, null)
        }
        // The scrubber's page count is set here and set again whenever the adapter reports a data
        // change.
        if (scrubber != null) {
            scrubber.setNumberOfPages(adapter.count)
        }
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                val scrubberLocal = scrubber
                if (scrubberLocal != null) {
                    scrubberLocal.setNumberOfPages(adapter.count)
                }
            }
        })
        pageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener)

        // Acts only while visible: the app coming to the foreground restarts tracking, and going
        // to the background stops it with "background" as the next navFrom.
        disposables.add(
            ActivityTracker.events
                .observeOnIo()
                .doOnNext { event ->
                    if (visible) {
                        if (event is ActivityTracker.ActivityEvent.ShowEvent) {
                            startTracking()
                        } else if (event is ActivityTracker.ActivityEvent.HideEvent) {
                            stopTracking("background")
                        }
                    }
                }
                .subscribe()
        )

        // A view created already active calls onActivated directly, because setLoadingState only
        // reacts to changes in active.
        if (active) {
            onActivated()
            PageOffsetNotifier.dispatchPageOffset(containerView, active)
        }

        // Pauses and resumes the usage tracker with the hosting activity's lifecycle.
        disposables.add(
            activity.getLifecycleEvents()
                .doOnNext { lifecycleEvent ->
                    when (lifecycleEvent) {
                        ActivityEvent.PAUSE -> tracker.pause()
                        ActivityEvent.RESUME -> tracker.resume()
                        else -> {}
                    }
                }
                .subscribe()
        )

        // Adds viewed-item counts only from events whose sectionId matches this section's
        // remoteId.
        disposables.add(
            SectionViewUsageTracker.itemViewedEvents()
                .filter { it -> it.sectionId == section.remoteId }
                .doOnNext { event -> tracker.viewedItemCount = tracker.viewedItemCount + event.count }
                .subscribe()
        )

        // When a group item is hidden, its id is removed from the paginator; hidden items that are
        // not groups, or that have no id, are ignored.
        disposables.add(
            FlipboardManager.instance.currentUser.hideEvents.stream
                .doOnNext { socialServiceEvent: SocialService.HideEvent? ->
                    if (socialServiceEvent is SocialService.HiddenItemEvent) {
                        val item = socialServiceEvent.item
                        if (item.isGroup()) {
                            val id = item.getId()
                            if (id != null) {
                                paginator.removeItem(id)
                            }
                        }
                    }
                }
                .subscribe()
        )
        // Shows a short "up to date" snackbar only when an up-to-date event refers to this same
        // section.
        disposables.add(
            Section.updateEventBus.events()
                .bindView(containerView)
                .filter(UpToDateFilter)
                .doOnNext { event ->
                    if (section == event.section) {
                        Snackbar.make(containerView, R.string.your_feed_is_up_to_date, Snackbar.LENGTH_SHORT).show()
                    }
                }
                .subscribe()
        )
        // Any ItemsChanged event for this section dismisses and clears the undo snackbar; the work
        // runs on the computation scheduler.
        disposables.add(
            section.eventBus.events()
                .bindView(containerView)
                .filter(SectionChangedFilter)
                .observeOnComputation()
                .doOnNext { t: Section.Event? ->
                    snackbar?.let { dismissSnackbar(it) }
                    snackbar = null
                }
                .subscribe()
        )
    }

    // Destroys the paginator, removes the layout and flip-state listeners, disposes and clears
    // every subscription, and then stops tracking if the view was still visible.
    override fun onDestroy() {
        snackbar = null

        paginator.destroy()

        val observer = pageView.getViewTreeObserver()
        if (observer != null) {
            observer.removeOnGlobalLayoutListener(layoutListener)
        }
        pageView.removeOnFlipStateListener(flipStateListener)
        for (disposable in disposables) {
            disposable.dispose()
        }
        disposables.clear()

        // Deactivate if still active; harmless otherwise.
        if (visible) {
            onDeactivated()
        }
    }

    // Returns true for every handled menu id and false for any other id.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.section_to_top) {
            returnToTopOfFeed(false)
        } else if (item.getItemId() == R.id.section_flip_into) {
            SocialActionRouter.dispatchInfo(
                SectionNavArgs(activity, section, "layout"),
                TopicActionInfo.SectionActionInfo(section)
            )
        } else if (item.getItemId() == R.id.section_create_flip) {
            val service = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.target_id, "flip_compose")

            service.submit()

            // Creating a flip in a group section checks, in order: membership (else the join
            // prompt), a non-read-only account (else the login screen), and a confirmed email when
            // the "flipboard" account's user service exists (else the verification prompt). Each
            // failing check consumes the click without opening the composer.
            if (section.isGroup()) {
                val socialService = FlipboardManager.instance.currentUser
                val account = socialService.getAccount("flipboard")
                val user: UserService? = if (account == null) null else account.userService
                if (!section.meta.member) {
                    CommunityJoinPrompt.showJoinPrompt(activity, section, "flip_compose")
                    return true
                }
                if (socialService.isReadOnly) {
                    SocialAccountDialogs.openLogin(activity, "flipboard", "flip_compose")
                    return true
                }
                if (user != null && !user.getConfirmedEmail()) {
                    SocialAccountDialogs.showEmailVerificationPrompt(
                        activity, section.remoteId, section.title,
                        user.getEmail(), "post", "flip_compose"
                    )
                    return true
                }
            }

            val flip: Intent = ItemFlipPresenter.newFlipIntent(activity, section, "flip_compose")
            activity.startActivity(flip)
        } else if (item.getItemId() == R.id.section_open_search) {
            SearchPhoneActivity.start(activity, null)
        } else if (item.getItemId() == R.id.section_unfollow) {
            // Unfollows the parent section when there is one, otherwise this section.
            var item: Section? =
                if (parentSection != null) parentSection else section
            FlipboardManager.instance.currentUser
                .unfollowSection(item, true, "layout", null, null, null)
        } else if (item.getItemId() == R.id.section_remove_self_as_contributor) {
            tryRemoveSelfFromContributors(activity, section)
        } else if (item.getItemId() == R.id.section_block_user_toggle) {
            ProfileUserActions.toggleBlockUser(section, activity)
        } else if (item.getItemId() == R.id.section_report_user) {
            // The report dialog needs the section's user id. The author name falls back from the
            // author username to the title, then to an empty string.
            val postId: String? = section.tocSection.userid

            if (postId != null) {
                val authorName: String = section.meta.authorUsername ?: section.title.orEmpty()
                ProfileUserActions.showReportUserDialog(activity, postId, authorName, section)
            }
        } else if (item.getItemId() == R.id.section_mute_user) {
            val link: FeedSectionLink? = section.meta.profileSectionLink

            if (link != null) {
                FlipboardManager.instance.currentUser.muteLinkAuthor(link)
            }
        } else if (item.getItemId() == R.id.section_item_prominence_override) {
            val intent: Intent = Intent(activity, SettingsDensityActivity::class.java)
            intent.putExtra("extra_section_id", section.remoteId)
            activity.startActivity(intent)
        } else {
            return false
        }
        return true
    }

    // Marks the view visible before activating the paginator and starting tracking, then maps the
    // current page against the paginator's page keys.
    private fun onActivated() {
        visible = true
        paginator.setActive(true)
        startTracking()
        ItemMapBuilder.mapPosition(flipView.getCurrentPageIndex(), paginator.pageKeys)
    }

    private fun onDeactivated() {
        paginator.setActive(false)
        visible = false
        stopTracking(originalNavFrom)
    }

    // Only the call that actually changes sectionStarted from true to false stops the tracker,
    // using the old navFrom, and then stores the new one. Two HideEvents in a row therefore stop
    // tracking once.
    private fun stopTracking(newNavFrom: String) {
        if (sectionStarted.compareAndSet(true, false)) {
            tracker.stop(section, navFrom)
            navFrom = newNavFrom
        }
    }

    // Starts tracking only if it is not already started, using the current navFrom.
    private fun startTracking() {
        if (sectionStarted.compareAndSet(false, true)) {
            tracker.start(section, navFrom)
        }
    }

    // Uses the first match in order: no menu for local-only sections or when the profile menu flag
    // hides it, the member list for groups, the magazine info sheet for magazines when that flag
    // is on, and otherwise the fast section switcher.
    private fun openSectionMenu() {
        if (section.isLocalOnly) {
            return
        }

        if (section.isProfile && FeatureFlagsSettingsFragment.hideProfileMenu) {
            return
        }

        if (section.isGroup()) {
            showViewAllMembers(activity, section, "fast_section_switcher")
            return
        }

        if (FeatureFlagsSettingsFragment.isVenetiaInfoSheetEnabled() && (section.isMagazine)) {
            MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
            return
        }
        FastSectionSwitcher(activity, section, parentSection, subsections, onSubsectionSelected).show()
    }

    // A release past 0.9 of the over-flip progress refreshes the section; each progress update
    // sets the page's willRefresh to match the same threshold.
    private class RefreshOverFlipListener(private val page: PullToRefreshPage, private val sectionView: SectionView) :
        FlipView.OverFlipListener {
        override fun onOverFlipReleased(progress: Float) {
            if (progress > .9f) {
                FeedRefresher.refresh(sectionView.section, false, false)
            }
        }

        override fun onOverFlipProgress(progress: Float) {
            page.willRefresh = progress > .9f
        }
    }

    // Past 0.9 it asks for more items, then moves one page forward when the paginator reports it
    // can load more, for example from page 7 to page 8.
    private class LoadMoreOverFlipListener(
        private val page: PullToRefreshPage,
        private val sectionView: SectionView
    ) : FlipView.OverFlipListener {
        override fun onOverFlipReleased(progress: Float) {
            if (progress > .9f) {
                FeedRefresher.loadMore(sectionView.section, false)

                val paginatorCanLoadMore = sectionView.paginator.canLoadMore()
                if (paginatorCanLoadMore) {
                    val page: Int = sectionView.pageView.getCurrentPageIndex() + 1
                    sectionView.pageView.setCurrentPageIndex(page, true)
                }
            }
        }

        override fun onOverFlipProgress(progress: Float) {
            page.willRefresh = progress > .9f
        }
    }

    // Scrubbing jumps straight to the chosen page with false as the second argument, whereas the
    // label clicks pass true.
    private class ScrubberListener internal constructor(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
        override fun onScrub(value: Int) {
            flipView.setCurrentPageIndex(value, false)
        }

        override fun onScrubFinished() {
            // no-op
        }
    }

    // Filters used by the section event subscriptions in onCreate.
    companion object {
        /**
         * Matches only the ItemsChanged event, compared by identity.
         */
        private object SectionChangedFilter : Predicate<Section.Event> {
            override fun test(event: Section.Event): Boolean {
                return event === Section.Event.ItemsChanged
            }
        }

        /**
         * Passes only UpToDateEvent instances from the global update bus.
         */
        private object UpToDateFilter : Predicate<Section.SectionUpdateEvent> {
            override fun test(event: Section.SectionUpdateEvent): Boolean {
                return event is Section.SectionUpdateEvent.UpToDateEvent
            }
        }
    }
}
