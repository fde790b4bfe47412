/*
 * Builds the profile screen: it inflates a layout, wires up the header buttons and a metric bar,
 * and uses a ViewFlipper to switch between a magazine grid and a storyboard section list. Metric
 * counts first show values cached in user preferences. loadProfileMetrics then fetches commentary
 * metrics, magazines and storyboards, and applyMetrics writes the fresh counts back under the same
 * preference keys. Tapping a metric either switches the flipper page through showContentPage or
 * opens another screen. While attached to a window, the view listens for login results and social
 * events, and reloads magazines, refreshes the header or updates counts in response.
 */
package app.boards

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.util2.StringFormatter
import app.util2.getColorCompat
import app.util2.subscribeOnIo as inBackground
import app.util2.observeOnMain as onMainThread
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.gui.MetricBar
import flipboard.gui.PageView
import flipboard.gui.bindView
import flipboard.gui.board.ProfileHeaderView
import flipboard.gui.getViewString as lazyString
import flipboard.gui.section.SectionLinkHandler
import flipboard.util.SocialHelper
import flipboard.history.ViewHistoryActivity
import flipboard.history.ViewHistoryHelper
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.FollowsChangedEvent
import flipboard.service.LocalCountsChangedEvent
import flipboard.service.MagazineAddedEvent
import flipboard.service.MagazineUpdatedEvent
import flipboard.service.MagazinesChangedEvent
import flipboard.service.PreferencesStore
import flipboard.service.ProfileUpdatedEvent
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.toolbox.usage.UsageEvent
import app.followers.FollowersView
import app.onboarding.FirstLaunchManager
import app.toc.MagazineGridController
import app.toc.MagazineGridItem
import app.toc.TocSectionsView
import app.rx.LoggingDisposableObserver
import app.rx.bindView as bindTo
import messages.AppLogger
import ads.IntentFactory
import ads.SignInManager
import ads.activityOf as hostActivity

/**
 * onShareProfile runs only after a share has actually been started from the header share button.
 */
class ProfilePageView(
    context: Context,
    private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(context), PageView {

    // Each delegated view here is first read in init after the layout is inflated, so the inflate
    // call must stay first.
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)

    private val headerViewHistoryButton: View by bindView(R.id.profile_page_header_history)
    private val headerSettingsButton: View by bindView(R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_page_header_find_friends)
    private val headerShareProfileButton: View by bindView(R.id.profile_page_header_share_profile)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    // Format string that applyMetrics fills with the "follower" metric value for the header text.
    private val followersCountFormat: String by lazyString(R.string.follower_header_view_placeholder_format)
    // Shown only on the magazines page, and only for users who are not read-only; see
    // showContentPage.
    private val galleNexFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)
    // Assigned once in init; owns the RecyclerView added as the flipper's first child.
    private val magazineGridController: MagazineGridController
    private val tocSectionsView: TocSectionsView

    // Compared against in showContentPage to skip redundant switches and the usage event logged on
    // a real change.
    private var currentPage = ProfileContentPage.MAGAZINES
    // Non-null only while the anonymous sign-up prompt is inflated; cleared once a login is seen
    // in onAttachedToWindow.
    private var anonymousEduView: View? = null
    private val preferences = PreferencesStore.getUserPreferences()

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        profileHeaderView.onProfileClickListener = { context.startActivity(Intent(context, UpdateAccountActivity::class.java)) }
        profileHeaderView.onFollowersClickListener = { onFollowersClick(context) }
        profileHeaderView.refresh(context)

        headerSettingsButton.setOnClickListener { FLPreferenceActivity.start(context) }
        headerFindFriendsButton.setOnClickListener { onFindFriendsClick() }
        headerShareProfileButton.setOnClickListener { onShareClick() }

        val defaultMetrics = listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos")
        )
        // The second argument is a predicate on the metric type. It is true only for
        // "magazineCount" and "packageCount", and only when the user is not read-only.
        metricBar.setMetrics(defaultMetrics) {
            !FlipboardManager.instance.user.isReadOnly() && it != "articles" && it != "favorite" && it != "videos"
        }

        // Show the last known counts until fresh metrics arrive
        metricBar.updateMetricCount("favorite", preferences.getInt("local_like_count", 0))
        // Cached values default to 0 when nothing has been stored yet; applyMetrics later
        // overwrites these keys.
        metricBar.updateMetricCount("articles", preferences.getInt("local_flip_count", 0))
        metricBar.updateMetricCount("packageCount", preferences.getInt("local_storyboard_count", 0), true)
        metricBar.updateMetricCount("videos", preferences.getInt("local_video_count", 0), true)

        val recyclerView = RecyclerView(context)
        // The callback adds its argument to the count of all magazines. For example, 4 magazines
        // and an argument of 2 show 6. updateMagazineLists later sets the same metric with its own
        // sum.
        magazineGridController = MagazineGridController(recyclerView, true, true) {
            metricBar.updateMetricCount("magazineCount", FlipboardManager.instance.user.getAllMagazines().size + it)
        }
        magazineGridController.setItemActionListener(GridItemClickHandler())

        // Tints the FAB icon white.
        AppLogger.tint(galleNexFab.drawable, context.getColorCompat(R.color.white))
        galleNexFab.setOnClickListener { openGalleNex(context) }

        // Tapped storyboard sections open through SectionLinkHandler with "profile" as the source.
        tocSectionsView = TocSectionsView(context) { tileTocSection ->
            SectionLinkHandler.fromTocSection(tileTocSection).open(context, "profile")
        }

        // Child order sets the flipper indices: the grid is 0 and the storyboard list is 1.
        // showContentPage uses contentPage.index as displayedChild, so ProfileContentPage indices
        // must follow this order.
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(tocSectionsView.recyclerView)
        // force is true because currentPage already equals the page. Without it, the FAB, selected
        // metric and flipper would not be set up. No usage event is logged here because the page
        // does not change.
        showContentPage(currentPage, true)

        if (FlipboardManager.instance.user.isAnonymous()) {
            // The !! throws if the inflated prompt lacks the sign-up button.
            val view = (findViewById<View>(R.id.profile_page_anonymous_edu) as ViewStub).inflate()
            view.findViewById<View>(R.id.profile_anonymous_signup_button)!!.setOnClickListener { signUpAnonymous() }
            anonymousEduView = view
            // Anonymous users have no profile to share, so the share button stays hidden until
            // login.
            headerShareProfileButton.visibility = View.GONE
        }

        metricBar.onMetricClickListener = { onMetricClicked(it) }
        headerViewHistoryButton.setOnClickListener { openViewHistory(context) }
    }

    override val view: ProfilePageView = this

    // Returns false only when not forced and already on the requested page. onMetricClicked uses
    // that result to scroll to the top instead. A usage event is sent only when the page actually
    // changes, so a forced call on the current page logs nothing.
    private fun showContentPage(contentPage: ProfileContentPage, force: Boolean): Boolean {
        if (!force && currentPage == contentPage) return false

        if (currentPage != contentPage) {
            UsageEvent.create(contentPage.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentPage = contentPage
        galleNexFab.visibility = if (contentPage == ProfileContentPage.MAGAZINES && !FlipboardManager.instance.user.isReadOnly()) View.VISIBLE else View.GONE
        metricBar.selectedMetric = contentPage.metricType
        viewFlipper.displayedChild = contentPage.index
        return true
    }

    // Skips everything for read-only users. The user's magazine lists are captured before the
    // request. customFeeds stays empty unless the boards response arrives, so doFinally still
    // fills the grid with local magazines when the call errors.
    private fun loadMagazines(magazineId: String?) {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.user.isReadOnly()) return

        val userMagazines = flipboardManager.user.magazines
        val contributorMagazines = flipboardManager.user.contributorMagazines
        var customFeeds: List<TocSection> = emptyList()

        flipboardManager.apiClient.getAllBoards()
            .inBackground()
            .onMainThread()
            .doOnNext { boardsResponse ->
                // Custom boards only; boards tied to a topic are left out
                customFeeds = boardsResponse.results.filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() && it.rootTopic?.remoteid == null }
            }
            .doFinally { updateMagazineLists(userMagazines, contributorMagazines, customFeeds, magazineId) }
            .subscribe(LoggingDisposableObserver())
    }

    // The magazine count is the sum of all three lists; for example, 3 own, 1 contributor and 2
    // custom boards show 6. When magazineId is given, the grid scrolls to that magazine after the
    // lists are set.
    private fun updateMagazineLists(userMagazines: List<Magazine>, contributorMagazines: List<Magazine>, customFeeds: List<TocSection>, magazineId: String?) {
        magazineGridController.setProfileMagazines(userMagazines, contributorMagazines, customFeeds.toMutableList())
        magazineId?.let { magazineGridController.scrollToRemoteId(it) }
        metricBar.updateMetricCount("magazineCount", userMagazines.size + contributorMagazines.size + customFeeds.size)
    }

    // Read-only users skip the request. Packages that fail to convert are dropped, and a null
    // package list becomes an empty list, which clears the section view.
    private fun loadStoryboards() {
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.user.isReadOnly()) return

        flipboardManager.apiClient.api.getStoryboardsList()
            .inBackground()
            .onMainThread()
            .doOnNext { listStoryboardsResponse ->
                val storyboards = listStoryboardsResponse.getPackages()?.mapNotNull { it.toTocSection() } ?: emptyList()
                tocSectionsView.setSections(storyboards.toMutableList())
            }
            .subscribe(LoggingDisposableObserver())
    }

    private fun onFollowersClick(context: Context) {
        val dialog = BottomSheetDialog(context)
        val account = FlipboardManager.instance.user
        // The name is null when the user has no "flipboard" account.
        dialog.setContentView(FollowersView(context, account.uid, account.findAccount("flipboard")?.name).rootView)
        dialog.show()
        UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
    }

    private fun onFindFriendsClick() {
        IntentFactory.openFindFriends(hostActivity(), FlipboardManager.instance.user.uid, "profile")
    }

    private fun onShareClick() {
        // Without a "flipboard" account, this returns before sharing, so onShareProfile is not
        // called either.
        val currentUserSection = FlipboardManager.instance.user.findAccount("flipboard")?.let { Section(it) } ?: return
        SocialHelper.shareSection(hostActivity(), currentUserSection, "profile", null)
        onShareProfile()
    }

    private fun openGalleNex(context: Context) {
        // The context must be a FlipboardActivity, or the cast throws.
        IntentFactory.openGalleNex(context as FlipboardActivity, false, "profile")
    }

    private fun openViewHistory(context: Context) {
        ViewHistoryActivity.start(context, "profile_icon_button")
        // The usage event records the history button as the navigation source.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            .also {
                it.set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
            }
            .submit()
    }

    private fun signUpAnonymous() {
        // Only a successful login acts. It forces the magazines page and reloads metrics,
        // magazines and storyboards; a failed login changes nothing.
        AccountLoginActivity.startLoginFlow(
            hostActivity(),
            "profile", requestCode = 1234
        ) { loginResult ->
            if (loginResult.success) {
                showContentPage(ProfileContentPage.MAGAZINES, true)
                loadProfileMetrics()
            }
        }
    }

    // Called each time the page is entered: logs the entry with its source, then reloads all
    // profile data.
    override fun onEnter(pageId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
        loadProfileMetrics()
        ViewHistoryHelper.showHistoryTooltip(headerViewHistoryButton)
    }

    override fun onHidden() {}

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Both subscriptions are bound to this view through bindTo, and they are set up again on
        // every attach.
        FirstLaunchManager.loginResultSubject.events()
            .onMainThread()
            .doOnNext {
                profileHeaderView.refresh(context)
                // The user signed in: drop the anonymous prompt
                if (!FlipboardManager.instance.user.isAnonymous() && anonymousEduView != null) {
                    anonymousEduView?.let { (it.parent as ViewGroup).removeView(it) }
                    showContentPage(ProfileContentPage.MAGAZINES, true)
                    anonymousEduView = null
                    headerShareProfileButton.visibility = View.VISIBLE
                }
            }
            .bindTo(this)
            .subscribe()

        // Magazine events reload the grid, scrolling to the given magazine when there is one.
        SocialService.eventBus.events().onMainThread().doOnNext { event ->
            when (event) {
                is MagazineAddedEvent -> loadMagazines(event.magazineId)
                is MagazineUpdatedEvent -> loadMagazines(event.magazineId)
                is MagazinesChangedEvent -> loadMagazines(null)
                is FollowsChangedEvent -> metricBar.updateMetricCount("follow", FlipboardManager.instance.user.sections.size - 1)
                is ProfileUpdatedEvent -> profileHeaderView.refresh(context)
                is LocalCountsChangedEvent -> {
                    // Rereads the cached like and flip counts that another part of the app has
                    // updated.
                    metricBar.updateMetricCount("favorite", preferences.getInt("local_like_count", 0))
                    metricBar.updateMetricCount("articles", preferences.getInt("local_flip_count", 0))
                }
            }
        }.bindTo(this).subscribe()
    }

    // Pages other than magazines and storyboards are left untouched.
    fun refreshCurrentGrid() {
        when (currentPage) {
            ProfileContentPage.MAGAZINES -> magazineGridController.scrollToTop()
            ProfileContentPage.STORYBOARDS -> tocSectionsView.scrollToTop()
            else -> {}
        }
    }

    private fun loadProfileMetrics() {
        val flipboardManager = FlipboardManager.instance
        // Requests commentary for a single id built from the user's uid.
        flipboardManager.fetchCommentary(
            listOf("flipboard-_posts_:m:${flipboardManager.user.uid}-0")
        ) { commentaryResult: CommentaryResult<FeedItem> ->
            val metrics = commentaryResult.profileMetrics
            if (!metrics.isNullOrEmpty()) {
                // post queues applyMetrics on the view's UI thread. An empty or null metrics list
                // leaves the current counts in place.
                this.post { applyMetrics(metrics) }
            }
        }
        // Magazines and storyboards start loading right away, without waiting for the commentary
        // result.
        loadMagazines(null)
        loadStoryboards()
    }

    // "follow" and "magazineCount" are dropped here; the magazine count comes from
    // updateMagazineLists instead.
    private fun applyMetrics(profileMetrics: List<Metric>) {
        profileMetrics.filter { it.type != "follow" && it.type != "magazineCount" }
            .forEach {
                when (it.type) {
                    "packageCount" -> {
                        // Each stored count uses the same preference key that init reads, so the
                        // next screen shows it before fresh metrics arrive.
                        preferences.edit().putInt("local_storyboard_count", it.raw.toInt()).apply()
                        metricBar.updateMetric(it, true)
                    }
                    "articles" -> {
                        preferences.edit().putInt("local_flip_count", it.raw.toInt()).apply()
                        metricBar.updateMetric(it)
                    }
                    "videos" -> {
                        preferences.edit().putInt("local_video_count", it.raw.toInt()).apply()
                        metricBar.updateMetric(it, true)
                    }
                    "follower" -> profileHeaderView.setFollowersCount(StringFormatter.format(followersCountFormat, it.value))
                    "favorite" -> {
                        preferences.edit().putInt("local_like_count", it.raw.toInt()).apply()
                        metricBar.updateMetric(it)
                    }
                }
            }
    }

    // Read-only users get no metric actions. For example, tapping "magazineCount" while on the
    // magazines page makes showContentPage return false, so the grid scrolls to the top instead.
    private fun onMetricClicked(metricType: String) {
        val account = FlipboardManager.instance.user
        if (account.isReadOnly()) return

        when (metricType) {
            "packageCount" -> if (!showContentPage(ProfileContentPage.STORYBOARDS, false)) tocSectionsView.scrollToTop()
            "magazineCount" -> if (!showContentPage(ProfileContentPage.MAGAZINES, false)) magazineGridController.scrollToTop()
            "articles" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                FlipboardManager.instance.user.findAccount("flipboard")?.let { Section(it) }?.let { section ->
                    SectionLinkHandler.fromSection(section).open(context, "profile")
                }
            }
            "videos" -> {
                // Without a uid, nothing opens. %2F is the URL encoding of "/" inside the list
                // section id.
                val userId = account.uid ?: return
                SectionLinkHandler.fromSectionId("flipboard/list%2Fvideos%2F$userId").open(hostActivity(), "profile")
            }
            "favorite" -> {
                UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                // The favorites screen opens only when the user has a uid.
                account.uid?.let { IntentFactory.openFavorites(context, it, "profile") }
            }
        }
    }

    // Header and promo tiles ignore taps. Magazine tiles open the magazine cover by remoteid, and
    // board tiles open their section.
    private inner class GridItemClickHandler : MagazineGridController.ItemActionListener {
        override fun onItemSelected(magazineGridItem: MagazineGridItem) {
            when (magazineGridItem) {
                is MagazineGridItem.HeaderItem, is MagazineGridItem.PromoTile -> {}
                is MagazineGridItem.MagazineTile -> IntentFactory.openMagazineCover(context, magazineGridItem.magazine.remoteid, "profile")
                is MagazineGridItem.BoardTile -> SectionLinkHandler.fromTocSection(magazineGridItem.tocSection).open(context, "profile")
                else -> {}
            }
        }
    }
}
