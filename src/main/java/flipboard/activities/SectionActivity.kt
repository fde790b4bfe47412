/*
 * Shows one section's feed inside a presenter, which is a TopicSpaceView on phones or for spaces
 * and a SectionView otherwise. onCreate resolves the section from the intent. If the section isn't
 * loaded and isn't local-only, onCreate starts a refresh and waits on the section's event bus;
 * otherwise it calls openInitialItem at once. openInitialItem either hands off to a preselected
 * single-URL item and finishes, or builds the presenter and may open a requested item over it.
 * Lifecycle callbacks forward loading state, saved state and teardown to the presenter once it
 * exists, and resumePending carries over a resume that came before it. The activity finishes
 * itself when a user event passes SectionEventFilter.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.consent2.ConsentManager
import app.util2.getColorCompat
import app.util2.observeOnMain
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionView
import flipboard.gui.section.ValidSectionLinkHandler
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.TopicSpaceView
import graphics.DrawableTinter
import io.reactivex.rxjava3.disposables.Disposable
import items.ValidItem
import app.boards.FeedScrollHost
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import java.util.ArrayList

/**
 * Activity for displaying a single section.
 */
class SectionActivity : SectionActivityBase() {
    /**
     * Assigned in onCreate before super.onCreate; when the activity is already finishing, onCreate
     * returns early and this is never set.
     */
    private lateinit var section: Section
    /**
     * Null until createPresenter runs after the section is ready, so every lifecycle callback
     * reaches it through a null check.
     */
    private var presenter: FeedScrollHost? = null
    /**
     * True when onResume ran before the presenter existed; createPresenter consumes it to resume
     * the new presenter, and onPause clears it.
     */
    private var resumePending = false

    /** The item we should open immediately upon first show. */
    private var itemToOpen: FeedItem? = null
    /**
     * Set in onStop and cleared in onStart after the refresh, so the feed refreshes only on a
     * return from the stopped state, not on the first start.
     */
    private var wasStopped = false
    /**
     * Honoured only on internal builds; either presenter receives it as its in-home-carousel flag.
     */
    private var mockHomeCarousel = false

    private val contentView: ViewGroup by bindView(R.id.section_main)

    private val loadingView: ProgressBar by bindView(R.id.section_main_loading)

    /**
     * Subscriptions that wait for the section to load; createPresenter disposes and clears them.
     */
    private val subscriptions = ArrayList<Disposable>()
    /**
     * Subscriptions that live until onDestroy, which disposes them.
     */
    private val destroySubscriptions = ArrayList<Disposable>()

    /**
     * Obtained from a ViewModelProvider scoped to this activity, so the nav source and opened-item
     * flag it holds outlive configuration changes.
     */
    private val sectionViewModel: SectionFeedViewModel by lazy {
        ViewModelProvider(this).get(SectionFeedViewModel::class.java)
    }

    val feedViewModel: SectionFeedViewModel
        get() = sectionViewModel

    /**
     * Matches the substring anywhere in the id, not only as a prefix.
     */
    private val isSingleUrlSection: Boolean
        get() = section.sectionId.contains("singleurl")

    /**
     * Null until the presenter exists.
     */
    val reportItems: List<FeedItem>?
        get() = presenter?.getFeedItems()

    override fun getScreenName(): String = "section"

    val reportSection: Section
        get() = section

    public override fun onCreate(savedInstanceState: Bundle?) {
        // A finishing activity still calls super.onCreate, but with no saved state, and skips all
        // other setup.
        if (isFinishing) {
            super.onCreate(null)
            return
        }
        val intent = intent
        // requireNotNull throws IllegalArgumentException when the intent has no section id.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))

        // A section the user does not follow is made from its id; its fetch fills in the rest.
        section = FlipboardManager.instance.currentUser.getSectionById(sectionId) ?: Section(sectionId, null, null, null, null, false)
        // Looked up before any refresh, so only items the section already holds can match;
        // otherwise itemToOpen stays null.
        itemToOpen = section.findItemById(intent.getStringExtra("extra_item_id_to_open"))
        super.onCreate(savedInstanceState)
        mockHomeCarousel = intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.isInternalBuild
        // This value becomes the view model's title, which later serves as the presenter's nav
        // source and as the deep-link check in openInitialItem.
        val nav = intent.getStringExtra("extra_nav_from") ?: "unknown"
        sectionViewModel.setNavFrom(nav)

        setBottomSheetEnabled(true)
        setContentView(R.layout.section_main)

        val loadingIndeterminate = loadingView.indeterminateDrawable
        DrawableTinter.tint(loadingIndeterminate, getColorCompat(this, R.color.brand_red))

        // Lasts until onDestroy, unlike the load wait below, which ends when the presenter is
        // created.
        destroySubscriptions.add(ItemOverflowMenu.observeFeedbackEvents(this, contentView))
        // A section not loaded yet that isn't local-only must be fetched first. Once a presenter
        // is created, createPresenter disposes this subscription, so later Updated or Refreshed
        // events don't build a second one.
        if (!section.isLoaded && !section.isLocalOnly) {
            // Wait for the section to load before opening its content (on the main thread: it
            // builds the presenter's views)
            subscriptions.add(
                section.eventBus.events()
                    .observeOnMain()
                    .doOnNext { sectionEvent ->
                        when (sectionEvent) {
                            // Any other event type is ignored while waiting.
                            Section.Event.Updated, Section.Event.EndUpdate -> {
                                openInitialItem(savedInstanceState)
                            }
                            else -> {}
                        }
                    }
                    .bindUntilDestroy(this)
                    .subscribeWith(LoggingDisposableObserver<Section.Event>())
            )
            // A single-URL section fetches just its one item; others the default count (-1).
            FeedRefresher.refreshSection(section, false, section.isSpace, if (isSingleUrlSection) 1 else -1)
        } else {
            // An already loaded or local-only section opens at once, with no fetch.
            openInitialItem(savedInstanceState)
        }

        // Runs for the activity's whole life: a feed-sections event, or an update to this section
        // id, finishes the activity.
        User.scopeEvents.events()
            .filter(SectionEventFilter(sectionId))
            .bindUntilDestroy(this)
            .observeOnMain()
            .doOnNext { finish() }
            .subscribe()
    }

    public override fun onDestroy() {
        // onDestroy disposes only these subscriptions; the load-wait subscriptions end through
        // bindUntilDestroy or createPresenter.
        for (subscription in destroySubscriptions) {
            subscription.dispose()
        }
        destroySubscriptions.clear()
        // presenter is still null if the section never became ready, and then no presenter
        // teardown runs.
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // A pause before the presenter exists cancels the pending resume, so createPresenter won't
        // mark a paused screen as loading.
        resumePending = false
        presenter?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        if (presenter == null) {
            // The presenter is resumed once it has been created
            resumePending = true
        } else {
            presenter!!.setLoadingState(true, true)
        }
        // Posted to the view's message queue, so the consent check runs after onResume returns
        // rather than inside it.
        contentView.post { ConsentManager.tryRetrieveConsentStatus(this) }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val savedInstanceState = presenter?.getSavedInstanceState()
        // The presenter state is stored only when it isn't at the top; at the top, or with no
        // presenter, nothing is stored and the next onCreate starts from the top.
        if (savedInstanceState != null && presenter?.isAtTop() != true) {
            outState.putBundle("section_presenter", savedInstanceState)
        }
    }

    override fun onSearchRequested(): Boolean {
        // Returning true marks the request as handled, so only this app's search screen opens.
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()

        // Finish all other section activities shortly after this one starts
        val intent = intent
        // Comes from createIntent's closeOtherSections argument.
        val shouldDestroyOthers = intent.getBooleanExtra("should_finish_other_section_activities", false)
        if (shouldDestroyOthers) {
            FlipboardManager.instance.postDelayedFunction(300L, FinishOtherActivitiesAction(intent, this))
        }

        // If we were away, refresh when reappearing
        if (wasStopped) {
            // If the section is still loading, the presenter is null, so no refresh happens, yet
            // the flag is still cleared.
            presenter?.refreshFeed()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    /**
     * Removes the spinner, ends the load wait, resolves the originating section and item from the
     * intent, then builds the presenter type that fits the device and section, attaches it and
     * restores its state.
     */
    private fun createPresenter(section: Section, title: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
        for (subscription in subscriptions) {
            subscription.dispose()
        }
        subscriptions.clear()
        var navFromSection: Section? = null
        val navFromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        if (navFromSectionId != null) {
            // With no originating section id, navFromSection stays null, and so does the
            // originating item below.
            navFromSection = FlipboardManager.instance.currentUser.findSection(navFromSectionId)
        }
        val currentItemId = intent.getStringExtra("extra_nav_from_item_id")
        val from = if (navFromSection == null) null else navFromSection.findItemById(currentItemId)
        val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // Combines launch flags from the base class; TopicSpaceView receives it as its social flag
        // and SectionView as launchedFromOtherApp.
        val isSocial = openedFromSeneca || launchedFromSamsung || !launchedByFlipboard
        var presenterView: View? = null
        // Phones and spaces always get a TopicSpaceView; any other section on any other device
        // gets a SectionView.
        if (FlipboardManager.instance.isPhone || section.isSpace) {
            // The bottom sheet peeks for author sections and for any section whose tocSection has
            // a userid.
            if (section.isAuthorSection || section.tocSection.userid != null) {
                bottomSheetLayout.peekSheet()
            }

            val presenter = TopicSpaceView(this, sectionViewModel, section, title, navFromSection, from, isSocial, mockHomeCarousel, openSocialCard, resources.getDimensionPixelSize(R.dimen.spacing_32), true)
            presenterView = presenter.contentView
            this.presenter = presenter
        } else {
            // The follow button is enabled unless the current user is read-only, and
            // flip-to-refresh is enabled unless the section is local-only.
            val userIsTopicFollowingPublisher = !FlipboardManager.instance.currentUser.isReadOnly()
            val loadMarket = !section.isLocalOnly
            val presenter = SectionView(
                originalNavFrom = title,
                navFromSection = navFromSection,
                navFromItem = from,
                showToolbar = true,
                section = section,
                subsections = section.tocSection.subsections.mapNotNull { it.toValidSectionLink() },
                onSubsectionSelected = ValidSectionLinkHandler(this, title),
                followButtonEnabled = userIsTopicFollowingPublisher,
                enableFlipToRefresh = loadMarket,
                launchedFromOtherApp = isSocial,
                suppressMagazineCover = false,
                inHomeCarousel = mockHomeCarousel,
                openSocialCard = openSocialCard,
                active = true,
                activity = this
            )
            // Only the SectionView path registers a flip view with the activity.
            setFlipView(presenter.containerView)
            // The container holds the page view (beside the scrubber, when there is one).
            presenterView = presenter.containerView
            this.presenter = presenter
        }
        // The container is fetched with !!, so the section_main layout must contain
        // section_main_container.
        findViewById<ViewGroup>(R.id.section_main_container)!!.addView(presenterView)
        // Restores the bundle that onSaveInstanceState stored under section_presenter; the
        // presenter gets null when none was stored.
        presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))
        // A resume that happened while the section was loading is applied now that the presenter
        // exists.
        if (resumePending) {
            resumePending = false
            presenter?.setLoadingState(true, true)
        }
    }

    /**
     * Reached once the section is ready, either from the load wait or straight from onCreate.
     */
    private fun openInitialItem(savedInstanceState: Bundle?) {
        // title returns the nav source, so this checks whether the screen was reached through a
        // branch deep link.
        if (sectionViewModel.title == "branch_deep_link") {
            sectionViewModel.showBranchDialog(this)
        }
        // Only a single-URL section whose first item is marked preselected yields an item; for
        // example, items [A preselected] yield A, while [B unmarked] or a section of another kind
        // yields null.
        val firstItem = if (isSingleUrlSection) section.items.firstOrNull()?.takeIf { it.preselected }?.toValidItem() else null

        // A null firstItem counts as not opened.
        if (firstItem?.let {
                openItemIfNeeded(it, true)
            } ?: false) {
            // The preselected item replaces this activity, so no transition animation is shown.
            overridePendingTransition(0, 0)
            finish()
        } else {
            // Otherwise the feed is shown, and a requested item, if any, opens over it; that
            // call's result is ignored.
            createPresenter(section, sectionViewModel.title, savedInstanceState)
            itemToOpen?.toValidItem()?.let { openItemIfNeeded(it, false) }
        }
    }

    /**
     * Opens the item only while the view model's isReady is false, then sets it to true through
     * setCollapsed: the first call opens and returns true, and any later call on the same view
     * model returns false.
     */
    private fun openItemIfNeeded(item: ValidItem<FeedItem>, wasPreselected: Boolean): Boolean {
        return if (!sectionViewModel.isReady) {
            sectionViewModel.setCollapsed(true)
            SectionItemOpener.open(item, section, null, this, false, null, sectionViewModel.title)
            true
        } else {
            false
        }
    }

    /**
     * Finishes every other live SectionActivity while keeping the instance that scheduled it.
     */
    private class FinishOtherActivitiesAction(private val intent: Intent, private val activity: SectionActivity) : () -> Unit {
        private fun finishOtherActivities(self: SectionActivity, other: SectionActivity) {
            // Compares references, so only the scheduling instance is spared.
            if (other !== self) {
                other.finish()
            }
        }

        override fun invoke() {
            FlipboardActivity.forEachInstance(SectionActivity::class.java) {
                finishOtherActivities(
                    activity,
                    it
                )
            }
            // Removing the extra keeps a later onStart of this activity from scheduling another
            // sweep.
            intent.removeExtra("should_finish_other_section_activities")
        }
    }

    companion object {
        /**
         * Writes the extras that onCreate, onStart and createPresenter read; a null id is stored
         * as a null extra, and getStringExtra reads it back as null.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?,
                         itemIdToOpen: String?, closeOtherSections: Boolean): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("extra_nav_from_section_id", navFromSectionId)
            intent.putExtra("extra_nav_from_item_id", navFromItemId)
            intent.putExtra("extra_item_id_to_open", itemIdToOpen)
            intent.putExtra("should_finish_other_section_activities", closeOtherSections)
            return intent
        }
    }
}
