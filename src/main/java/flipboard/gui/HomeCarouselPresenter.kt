/*
 * Runs the home carousel: a ViewPager of section pages under a sliding title header, filled with
 * favorite sections that are loaded on the IO scheduler and bound on the main thread. The
 * constructor restores the last section only from recent saved state. It then posts openSection,
 * which calls loadSections; later favorites updates reload the list only once the first load has
 * set homeBound. Creating a board from a topic goes through an account prompt, board creation and
 * favoriting, then leaves a NewlyAddedSection that applyNewlyAddedSection consumes after the next
 * reload to scroll to it. Public methods cover back presses, activity results, saved state, a
 * post-login action and a tooltip that waits for the first bind.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.boards.logTocSectionEvent
import app.boards.recordMagazineEdit
import app.boards.showFavoritesFullAlert
import app.boards.showSectionMenu
import com.flipboard.customFeed.CustomFeedPresenter
import app.onboarding.LoginResult
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import app.boards.ScrollToTopHelper
import flipboard.io.Favorites
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.AppConfig
import flipboard.service.FavoritesLimitException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionPositionSyncEvent
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.experiments.FeatureFlags
import io.reactivex.rxjava3.core.Observable
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import java.util.concurrent.TimeUnit
import app.util2.ActivityTracker
import app.util2.inverseLerp
import app.util2.observeOnMain
import app.util2.resolveAttrData
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import sn.AccountPromptUsage
import ads.SignInManager
import ads.UserCommSeenStore
import ads.UserCommsManager

/**
 * Builds its whole view tree and all subscriptions in the constructor, so an instance is ready to
 * show as soon as it exists; subscriptions end when the activity is destroyed.
 */
class HomeCarouselPresenter(activity: FlipboardActivity, model: HomeCarouselActivity.Model, savedInstanceState: Bundle?) : PageView {

    // Set once the favorite sections have been loaded into the adapter
    private var homeBound = false

    /**
     * Set by createBoardFromTopic once the new board is favorited, and cleared by
     * applyNewlyAddedSection on the reload that follows, so the scroll to the new board happens
     * once.
     */
    private var newlyAddedSection: NewlyAddedSection? = null

    private val viewPager: HomeCarouselViewPager
    /**
     * Keeps onEnter and onHidden paired, so the enter event is logged and flipping toggled once
     * for each visible period.
     */
    private var hasEntered = false
    /**
     * Set when the activity is hidden; the next show refreshes the current page once and clears
     * it.
     */
    private var reloadPending = false
    private val headerWrapper: View
    private val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    /**
     * Set when updateTooltip is called before the first bind; the favorites-update handler calls
     * updateTooltip again after its reload.
     */
    private var tooltipDeferred = false
    /**
     * Stored before the login screen starts so runPendingAction can retry board creation after
     * login; cleared if login or sign-up is not completed.
     */
    private var pendingAction: (() -> Unit)? = null
    private val adapter: CarouselPagerAdapter
    @SuppressLint("InflateParams")
    private val rootView: View
    private val activity: FlipboardActivity

    init {
        this.activity = activity
        // Inflated without a parent, which is what the lint suppression above covers; the host
        // gets the tree through the view property.
        rootView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        viewPager = rootView.requireViewById(R.id.home_carousel_viewpager)
        headerWrapper = rootView.requireViewById(R.id.home_carousel_header_wrapper)
        titleSlider = rootView.requireViewById(R.id.home_carousel_title_slider)
        editHomeButton = rootView.requireViewById(R.id.home_carousel_header_edit_home)

        var restoredSectionId: String? = null
        var pageState: Pair<Int, Bundle>? = null
        if (savedInstanceState != null) {
            val timestamp = savedInstanceState.getLong(EXTRA_SAVED_SECTION_TIMESTAMP_ID)
            // Saved state counts only if it was written less than maxStateRestoreAgeSeconds ago on
            // the elapsed-realtime clock; with a 300 s limit, a bundle saved 120 s ago is restored
            // and one saved 400 s ago is ignored in full. A missing timestamp reads as 0, so its
            // age is the whole uptime.
            if (SystemClock.elapsedRealtime() - timestamp < TimeUnit.SECONDS.toMillis(AppConfig.current().maxStateRestoreAgeSeconds)) {
                restoredSectionId = savedInstanceState.getString(EXTRA_SAVED_SECTION_ID)
                val savedSectionBundle = savedInstanceState.getBundle(EXTRA_SAVED_SECTION_PRESENTER)
                // The page bundle exists only if saveState found a non-expanded page, so pageState
                // stays null otherwise.
                if (savedSectionBundle != null) {
                    pageState = Pair(
                        savedInstanceState.getInt(EXTRA_SAVED_SECTION_PRESENTER_PAGE),
                        savedSectionBundle
                    )
                }
            }
        }

        // Tracks the current z-order so that bringToFront runs only when the order actually has to
        // change.
        var isHeaderInFront = true
        // The adapter gets three callbacks: the scroll position for fading the edit button, topic
        // taps for board creation, and a visibility flag that decides whether the header or the
        // pager is on top.
        adapter = CarouselPagerAdapter(
            activity, model, viewPager, titleSlider,
            this::onScrollPositionChanged,
            { info -> createBoardFromTopic(info) },
            { visible ->
                when {
                    !visible && !isHeaderInFront -> {
                        // Bring the header (with the edit home button) in front of the section pages.
                        headerWrapper.bringToFront()
                        isHeaderInFront = true
                    }
                    visible && isHeaderInFront -> {
                        // Revert, make the section pages top.
                        viewPager.bringToFront()
                        isHeaderInFront = false
                    }
                }
            }
        ).apply {
            // The restored page index and bundle are handed to the adapter, which owns applying
            // them to that page.
            setPendingState(pageState)
        }
        viewPager.adapter = adapter
        // The gap between pages is painted with the theme's default background so it matches the
        // pages.
        viewPager.pageMargin =
            activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.resolveAttrData(R.attr.backgroundDefault)))
        editHomeButton.setOnClickListener { onEditHomeClicked() }

        // Deferred through the view's message queue so it runs after the constructor returns and
        // the adapter is attached.
        rootView.post { openSection(model, restoredSectionId) }
        ScrollToTopHelper.showUndoScrollToTopSnackbar(activity, rootView)

        // The subscription lasts until the activity is destroyed.
        Favorites.favoritesSubject.events().bindUntilDestroy(activity).subscribe { event ->
            // Until the first load has bound the pages it shows the list itself: an update before
            // then would read the empty pager as standing on the create page.
            if (event is Favorites.FavoritesEvent.Updated && homeBound) {
                // Passing null keeps the pager where it is (or on the create page); only after the
                // sections are bound does it scroll to a new board and retry a deferred tooltip.
                loadSections(null) {
                    applyNewlyAddedSection()
                    if (tooltipDeferred) {
                        updateTooltip()
                    }
                }
            }
        }

        // Refresh favorites at most once every 15 minutes
        val currentTime = SystemClock.elapsedRealtime()
        // 900000 ms is 15 minutes; lastRefreshTime lives in the companion, so the limit applies
        // across all presenter instances in the process and moves only when a refresh is actually
        // requested.
        if (currentTime - lastRefreshTime > 900000L && FlipboardManager.instance.userSession.isSyncAllowed()) {
            Favorites.refreshFavorites()
            lastRefreshTime = currentTime
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's initial item.
            private var lastPos = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // Repeated selections of the same page are ignored, so selection flags and logging
                // change only on a real move.
                if (lastPos != position) {
                    // The old page is deselected first; the new one is marked selected only while
                    // the activity is running.
                    adapter.getPageAt(lastPos)?.setSelectedFlag(false, false)
                    adapter.getPageAt(position)?.setSelectedFlag(activity.isRunning, false)
                    lastPos = position
                    // The last index is the create-board page, so reaching it logs entry there.
                    if (position == adapter.lastIndex) {
                        adapter.createBoardPresenter.logEnter()
                    }
                    // Before the first bind the positions do not map to sections, so the model
                    // keeps what openSection read from it.
                    if (homeBound) {
                        if (position == adapter.lastIndex) {
                            model.pageType = "create_board"
                            model.sectionId = null
                        } else {
                            model.pageType = "section"
                            // Page 0 is stored with a null section id, which openSection later
                            // treats as no particular section.
                            model.sectionId = if (position == 0) null else adapter.getSectionAt(position)?.remoteId
                        }
                    }

                    UserCommsManager.onCarouselPageSelected(activity, titleSlider.getCurrentSelected())
                }
            }
        })

        // Only show and hide events of this presenter's activity are handled.
        ActivityTracker.events.filter { e -> e.activity === activity }
            .doOnNext { event ->
                when (event) {
                    is ActivityTracker.ActivityEvent.ShowEvent -> {
                        // Each show lets the adapter refresh if it is ready; the page-level
                        // refresh happens only after a hide.
                        adapter.refreshIfReady()
                        if (reloadPending) {
                            adapter.getPageAt(adapter.currentPosition)?.refreshOnResume()
                            reloadPending = false
                        }
                    }
                    is ActivityTracker.ActivityEvent.HideEvent -> reloadPending = true
                }
            }
            .bindUntilDestroy(activity)
            .subscribe()
    }

    /**
     * Picks the section to open: a section page type uses the model's id, the create-board type
     * jumps to the last page, and otherwise the restored id is used or else the cover stories
     * feed.
     */
    private fun openSection(model: HomeCarouselActivity.Model, restoredId: String?) {
        // The model's page type takes priority over the restored section id.
        val id = when (model.pageType) {
            "section" -> model.sectionId
            "create_board" -> {
                // Returns null so that loadSections sees the pager on the create page and moves it
                // to the new last index once sections arrive.
                viewPager.setCurrentItem(adapter.lastIndex, false)
                null
            }
            else -> restoredId ?: "auth/flipboard/coverstories"
        }

        loadSections(id)
    }

    /**
     * Loads favorites and opt-outs off the main thread, swaps them into the adapter, then chooses
     * the page: an explicit id wins, then staying on the create page, then keeping the section
     * that was showing. onLoaded runs after the page is set.
     */
    private fun loadSections(sectionIdToLoad: String? = null, onLoaded: (() -> Unit)? = null) {
        Favorites.loadFavoritesAndOptOuts()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { (sections) ->
                val adapterOnCreate = adapter.currentPosition == adapter.lastIndex
                val currentSection = adapter.getSectionAt(adapter.currentPosition)
                adapter.setSections(sections)
                homeBound = true
                if (sectionIdToLoad != null) {
                    val page = adapter.findSectionPosition(sectionIdToLoad)
                    // A result of -2 leaves the current page unchanged.
                    if (page != -2) {
                        viewPager.setCurrentItem(page, false)
                    }
                } else if (adapterOnCreate) {
                    viewPager.setCurrentItem(adapter.lastIndex, false)
                } else if (currentSection != null) {
                    // The old section's new position is accepted only if it falls inside the new
                    // list, so a section that was removed does not move the pager.
                    val page = adapter.findSectionPosition(currentSection.remoteId, false)
                    if (page >= 0 && page < sections.size) {
                        viewPager.setCurrentItem(page, false)
                    }
                }
                onLoaded?.invoke()
            }
            .doOnError { error: Throwable -> error.printStackTrace() }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Clears the pending entry first so a later reload does not repeat it. It then jumps to the
     * create page and animates over 1500 ms to the new board, running updateToNewTopic when the
     * scroll ends.
     */
    private fun applyNewlyAddedSection() {
        val section = newlyAddedSection ?: return
        val newSectionId = section.remoteId
        val canPersonalize = section.canPersonalize
        newlyAddedSection = null
        viewPager.setCurrentItem(adapter.lastIndex, false)
        val updateToNewTopic = {
            val permanentSection = adapter.getSectionAt(viewPager.currentItem)
            if (canPersonalize && permanentSection != null) {
                // Personalizable topic boards are marked personalized and an edit event is sent;
                // otherwise a hidden section has its carousel opt-out removed so it shows again.
                permanentSection.personalized = true
                BoardCustomizePresenter.submitEditEvent(
                    activity,
                    permanentSection,
                    UsageEvent.MethodEventData.cover,
                    FIND_YOUR_PASSION
                )
            } else if (permanentSection != null && permanentSection.isHidden) {
                Favorites
                    .removeOptOutCarouselFavorite(permanentSection)
                    .subscribeOnIo()
                    .subscribe(LoggingDisposableObserver())
            }
        }
        val targetPosition = adapter.findSectionPosition(newSectionId)
        // updateToNewTopic reads the section at the pager's current item when it runs, so it
        // depends on the scroll having reached the target.
        viewPager.scrollToPage(targetPosition, 1500, action = updateToNewTopic)
    }

    /**
     * Logs the tap as an edit-home action, then opens the favorites reorder sheet.
     */
    private fun onEditHomeClicked() {
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.type, "edit_home")
        event.submit()
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * remoteId is the board to scroll to; canPersonalize is true only for topic boards whose
     * customization type is not "none".
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * Anonymous users get an account prompt instead of a board; custom boards open an editor;
     * topics and magazines create a board and add it to favorites.
     */
    private fun createBoardFromTopic(topic: TopicInfo) {
        if (FlipboardManager.instance.currentUser.isAnonymous) {
            AccountPromptUsage.logShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val builder = EduSheetBuilder.createFromResources(
                activity,
                R.string.create_account_prompt_title,
                R.string.create_account_prompt_smart_magazines
            )
            builder.setPrimaryAction(R.string.continue_button) {
                AccountPromptUsage.logAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                // Set only when the user accepts, so declining leaves no pending retry.
                pendingAction = { createBoardFromTopic(topic) }
                AccountLoginActivity.startWithAction(
                    activity,
                    "boards",
                    null
                ) { loginResult: LoginResult ->
                    if (!loginResult.isSignUpOrLoginCompleted) {
                        pendingAction = null
                    }
                }
            }
            builder.setSecondaryAction(R.string.not_now_button)
            builder.show()

            // Nothing else runs for anonymous users; any retry goes through pendingAction.
            return
        }

        // Require customization if it's a new custom board.
        if (topic is BoardsRecyclerView.CustomBoardInfo) {
            if (FeatureFlags.customFeedsEnabled()) {
                CustomFeedPresenter.start(activity, "home_carousel")
            } else {
                // Request code 1338 is the one onActivityResult checks for the editor's result.
                CreateCustomMagazineActivity.launch(
                    activity = activity,
                    type = CreateCustomMagazineActivity.MagazineType.Board,
                    addToHome = true,
                    navFrom = "home_carousel",
                    requestCode = 1338,
                    rootTopicId = topic.remoteid,
                )
            }
        } else {
            // Create a board that's based on a topic or magazine
            val dialog = ProgressDialogFragment().apply {
                setMessage(R.string.loading)
            }.also {
                it.show(activity, "creating_board")
            }

            // Topics need a network call to create a board; any other topic is wrapped directly as
            // a board section from its own remote id.
            val boardObservable: Observable<Section> =
                if (topic.isTopic) {
                    FlipboardManager.instance
                        .flapClient
                        .network
                        .createBoard(topic.title, topic.remoteid, listOf(topic.remoteid))
                        .map { Section(it.results.first()) }
                        .doOnNext {
                            // Set the new board's root topic and sync its position.
                            it.meta.rootTopic = topic.remoteid
                            // A position sync event is posted for the new board, and a creation
                            // success is logged.
                            UserSession.eventBus.post(SectionPositionSyncEvent(FlipboardManager.instance.userSession, it.remoteId))
                            logTocSectionEvent("topical_board", 1, "home_carousel", it.tocSection)
                        }
                        .doOnError { logTocSectionEvent("topical_board", 0, "home_carousel") }
                } else {
                    // The section is built straight from the topic's remote id, title and service,
                    // so no network call is made here.
                    Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
                }

            boardObservable
                .subscribeOnIo()
                .flatMap { section ->
                    UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                    // For topic boards the root topic was set in the step above; it is followed
                    // only if the user session knows it and does not already follow it.
                    val rootTopic = section.meta.rootTopic
                    // Follow topic
                    val rootSection = if (rootTopic != null) FlipboardManager.instance.userSession.findSection(rootTopic) else null
                    if (rootSection != null && !rootSection.isFollowing()) {
                        FlipboardManager.instance.userSession.followSectionAsync(rootSection, true, true, FIND_YOUR_PASSION, null, null, null, null)
                    }

                    // Follow board
                    Favorites.addFavorite2(section, "board_creation")
                        .doOnNext {
                            // Set the flag to add the section to the carousel and scroll to it.
                            newlyAddedSection = NewlyAddedSection(section.remoteId, topic.isTopic && topic.customizationType != "none")

                            recordMagazineEdit(section, UsageEvent.EventDataType.add_to_home, null, FIND_YOUR_PASSION, 1)
                        }
                        .doOnError { recordMagazineEdit(section, UsageEvent.EventDataType.add_to_home, null, FIND_YOUR_PASSION, 0) }
                }
                .observeOnMain()
                .doAfterTerminate { dialog.dismiss() }
                .doOnError { e ->
                    when (e) {
                        is FavoritesLimitException -> showFavoritesFullAlert(activity, topic.title) {
                            createBoardFromTopic(topic)
                        }
                        else -> {
                            val alert = AlertDialogFragment()
                            alert.setTitle(R.string.compose_upload_failed_title)
                            alert.setMessage(R.string.please_try_again_later)
                            alert.show(activity, "error_creating_board")
                            e.printStackTrace()
                        }
                    }
                }
                .subscribe(LoggingDisposableObserver())
        }
    }

    override val view: View
        get() = rootView

    fun getAdapter(): CarouselPagerAdapter {
        return adapter
    }

    val feedItems: List<FeedItem>?
        get() = adapter.currentFeedItems

    val currentSectionId: String?
        get() = adapter.getPageType(this.viewPager.currentItem)

    val currentSection: Section?
        get() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Updates alpha and visibility of the edit home button.
     */
    private fun onScrollPositionChanged(position: Float) {
        // Fades the edit button as the title slider scrolls; at position 0.8 and beyond it is also
        // made invisible so it cannot be tapped.
        editHomeButton.alpha = 1f - inverseLerp(position, 0f, 0.8f)
        editHomeButton.visibility = if (position >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    // Scrolls the current page back to its start, or else returns to the first page
    fun onBackPressed(): Boolean {
        // Checks in order: a non-expanded current page is scrolled to its top; otherwise a pager
        // not on the first page moves there; only then is the press left unhandled.
        val page = adapter.getPageAt(adapter.currentPosition)
        var handled = true
        if (page != null && !page.isExpanded) {
            page.scrollToTop()
        } else if (viewPager.currentItem != 0) {
            // This call without the smooth-scroll argument animates the move back.
            viewPager.setCurrentItem(0)
        } else {
            handled = false
        }
        return handled
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result of the custom magazine editor started with request code 1338 is handled,
        // and only on success with data.
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            // The editor's result must carry magazine_id; a missing id throws here.
            val remoteId = requireNotNull(data.getStringExtra("magazine_id"))
            val add = data.getBooleanExtra("add_to_home", false)
            val addCarousel = data.getBooleanExtra("magazine_was_group", false)
            if (add) {
                // Like applyNewlyAddedSection, this jumps to the create page and then animates
                // over 1500 ms to the new magazine's position.
                viewPager.setCurrentItem(adapter.lastIndex, false)
                viewPager.scrollToPage(adapter.findSectionPosition(remoteId), 1500)
            }
            if (addCarousel) {
                // Show the section menu for the new magazine
                val magazine = FlipboardManager.instance.userSession.magazines.firstOrNull {
                    it.remoteid == remoteId
                }
                if (magazine != null) {
                    showSectionMenu(activity, FlipboardManager.instance.userSession.getOrCreateSection(magazine.remoteid, magazine.title, null, magazine.service, magazine.imageURL, false), false, UsageEvent.MethodEventData.magazine_view, "magazine_create")
                }
            }
        }
    }

    /**
     * Cleared after running so the retry happens at most once.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    fun saveState(outState: Bundle) {
        // The timestamp uses the same clock as the age check in the constructor, so restoring
        // compares like with like.
        outState.putString(EXTRA_SAVED_SECTION_ID, currentSection?.remoteId)
        outState.putLong(EXTRA_SAVED_SECTION_TIMESTAMP_ID, SystemClock.elapsedRealtime())

        val currentPage = adapter.currentPosition
        val pagePresenter = adapter.getPageAt(currentPage)
        // The page bundle and its index are saved only for a non-expanded page, which is what lets
        // the constructor restore that page's state.
        if (pagePresenter != null && !pagePresenter.isExpanded) {
            outState.putBundle(EXTRA_SAVED_SECTION_PRESENTER, pagePresenter.savedState)
            outState.putInt(EXTRA_SAVED_SECTION_PRESENTER_PAGE, currentPage)
        }
    }

    /**
     * Shows the search tooltip on the create page's title, and only when there are no favorites; a
     * call before the first bind is deferred.
     */
    fun updateTooltip() {
        if (homeBound) {
            tooltipDeferred = false
            if (Favorites.getFavoritesCount() == 0) {
                UserCommsManager.showTooltip(
                    activity,
                    "search_more_topics_tooltip",
                    titleSlider.getTitleView(adapter.lastIndex), {}
                ) {
                    // Once dismissed, the tooltip is recorded as seen.
                    UserCommSeenStore.setSeenUserComm("search_more_topics_tooltip", true)
                }
            }
        } else {
            tooltipDeferred = true
        }
    }

    /**
     * Only the first enter after construction or after onHidden logs analytics and turns flipping
     * on.
     */
    override fun onEnter(previousPage: String?, source: String?) {
        if (!hasEntered) {
            hasEntered = true
            val bundle = Bundle()
            bundle.putString("source", source)
            FlipboardManager.instance.firebaseAnalytics.logEvent("home_carousel_enter", bundle)
            adapter.setFlipOpen(true)
        }
    }

    /**
     * Ignored unless onEnter ran before, so flipping is turned off once per visible period.
     */
    override fun onHidden() {
        if (hasEntered) {
            hasEntered = false
            adapter.setFlipOpen(false)
        }
    }

    companion object {
        private const val EXTRA_SAVED_SECTION_ID = "saved_section_id"
        private const val EXTRA_SAVED_SECTION_TIMESTAMP_ID = "saved_section_id_timestamp"
        private const val EXTRA_SAVED_SECTION_PRESENTER = "section_presenter"
        private const val EXTRA_SAVED_SECTION_PRESENTER_PAGE = "section_presenter_page"
        private const val FIND_YOUR_PASSION = "find_your_passion"

        /**
         * Shared by every presenter in the process; it only moves when a refresh is requested.
         */
        private var lastRefreshTime = 0L
    }
}
