/*
 * Builds the bottom navigation screen: one tab button per page, with each page's view placed in a
 * ViewFlipper. The integer keys of the pages map serve as both the flipper child index and the
 * model's page index. Construction adds every page and button, shows the page the model names and
 * hooks the notification badge. After that, tab taps, back presses and selectPage all go through
 * showPage. showPage either switches pages, with hide, enter and usage steps, or refreshes the
 * page already showing.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import app.boards.ProfilePageView
import config.TocConfig
import drawer.TocPresenter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import notification.NotificationsView
import search.SearchPresenter

/**
 * Encapsulates the bottom nav bar and switching therein
 */

internal class HomeBottomNav(
        activity: FlipboardActivity,
        model: HomeCarouselActivity.Model,
        homeCarouselPresenter: HomeCarouselPresenter,
        initialTargetSubTabId: String?,
        initialNavFrom: String
) {

    /**
     * Icons draw at full opacity on the active tab and at 0.32 on every other tab.
     */
    companion object {
        private const val NAV_BAR_ACTIVE_ALPHA = 1.0f
        private const val NAV_BAR_INACTIVE_ALPHA = 0.32f
    }

    private val model: HomeCarouselActivity.Model = model

    /**
     * Inflated with no parent, so the caller must attach rootView to a container.
     */
    @SuppressLint("InflateParams")
    val rootView = LayoutInflater.from(activity)
            .inflate(R.layout.bottom_nav_ui, null)

    private val pageFlipper = rootView.requireViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)

    private val bottomNavBar = (rootView.requireViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav))

    private val tocPresenter = TocPresenter(
            activity = activity,
            model = model,
            showProfile = true,
            config = TocConfig.current(),
            initialTargetSubTabId = initialTargetSubTabId,
    )
    private val searchPresenter = SearchPresenter(activity, pageFlipper, initialTargetSubTabId)
    /**
     * Building the pages map reads notificationsNavItem, which reads this property, so both are
     * created during construction.
     */
    private val notificationsPresenter by lazy { NotificationsView(activity) }
    private val profilePresenter = ProfilePageView(activity)

    private val homeNavItem = PageHolder(
            pageKey = "home",
            presenter = homeCarouselPresenter,
            viewHolder = BottomNavViewHolder(
                    context = activity,
                    parent = bottomNavBar,
                    iconResId = R.drawable.ic_bottom_nav_home,
                    descriptionResId = R.string.home_title))

    private val tocNavItem = PageHolder(
            pageKey = "toc",
            presenter = tocPresenter,
            viewHolder = BottomNavViewHolder(
                    context = activity,
                    parent = bottomNavBar,
                    iconResId = R.drawable.ic_bottom_nav_toc,
                    descriptionResId = R.string.following_title))

    private val searchNavItem = PageHolder(
            pageKey = "search",
            presenter = searchPresenter,
            viewHolder = BottomNavViewHolder(
                    context = activity,
                    parent = bottomNavBar,
                    iconResId = R.drawable.ic_bottom_nav_search,
                    descriptionResId = R.string.explore_page_name))

    private val notificationsNavItem by lazy {
        PageHolder(
                pageKey = "notifications",
                presenter = notificationsPresenter,
                viewHolder = BottomNavViewHolder(
                        context = activity,
                        parent = bottomNavBar,
                        iconResId = R.drawable.ic_bottom_nav_notifications,
                        descriptionResId = R.string.content_guide_notifications_section_display_name))
    }

    private val profileNavItem = PageHolder(
            pageKey = "profile",
            presenter = profilePresenter,
            viewHolder = BottomNavViewHolder(
                    context = activity,
                    parent = bottomNavBar,
                    iconResId = R.drawable.ic_bottom_nav_profile,
                    descriptionResId = R.string.profile))

    /**
     * mapOf keeps insertion order, so iterating in init adds flipper children in key order 0 to 4.
     * That makes each key equal to its child's index in pageFlipper.
     */
    private val pages = mapOf(
            0 to homeNavItem,
            1 to tocNavItem,
            2 to searchNavItem,
            3 to notificationsNavItem,
            4 to profileNavItem)

    /**
     * Starts as the home page only so the field is non-null; init replaces it with the model's
     * page.
     */
    private var currentPage: PageHolder = pages.values.first()

    init {
        pages.forEach { (pageKey, navItem) ->

            pageFlipper.addView(navItem.presenter.view)
            val navView = navItem.viewHolder.view.apply {
                setOnClickListener {
                    // PageHolder is a plain class, so this compares identity. Re-tapping the
                    // current tab logs no usage event.
                    if (navItem != currentPage) {
                        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                            set(UsageEvent.CommonEventData.method, navItem.pageKey)
                            set(UsageEvent.CommonEventData.nav_from, currentPage.pageKey)
                        }.submit(true)
                    }
                    // The destructured pageKey here is the integer map key, not
                    // PageHolder.pageKey. A tap on the current tab reaches refreshPage through
                    // showPage.
                    showPage(pageKey, navItem, false, null, null)
                }
            }
            bottomNavBar.addView(navView)
        }
        val pageIndex = model.getCurrentPageIndex()

        // Any index outside 0 to 4 from the model throws, because no page exists for it.
        showPage(pageIndex, pages[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex"), true, null, initialNavFrom)

        // Update badge on the notifications tab when count changes
        NotificationCountObserver.observeNotificationCount(activity, ::onNotificationsCountChanged)
        // Sets the dot from the current unread count right away, without waiting for a change to
        // be observed.
        onNotificationsCountChanged(FlipboardManager.instance.currentUser.unreadNotificationCount)
    }

    private fun onNotificationsCountChanged(count: Int) {
        // Key 3 is the notifications page. A count of 0 or less hides the dot.
        pages[3]?.viewHolder?.setDotVisible(count > 0)
    }

    /**
     * Runs when the user re-selects the page already showing. For home, this is its back handling;
     * every other page type has its own refresh action.
     */
    private fun refreshPage(page: PageHolder, rewriteDataSubTabId: String?) {
        with(page.presenter) {
            when (this) {
                is HomeCarouselPresenter -> this.onBackPressed()
                is TocPresenter -> this.refreshToc()
                is SearchPresenter -> this.refreshQuery(rewriteDataSubTabId)
                is NotificationsView -> this.scrollToTop()
                is ProfilePageView -> this.refreshCurrentGrid()
            }
        }
    }

    /**
     * forceUpdate switches even when page is already current. Init uses it to show the first page.
     */
    private fun showPage(index: Int, page: PageHolder, forceUpdate: Boolean, rewriteDataSubTabId: String?, navFrom: String?) {
        if ((forceUpdate || page != currentPage)) {
            currentPage.viewHolder.setActive(false)

            // Forced calls skip onHidden, so the placeholder home page that init replaces is never
            // hidden without having been entered.
            if (!forceUpdate) {
                currentPage.presenter.onHidden()
            }
            currentPage = page
            model.setCurrentPageIndex(index)
            page.viewHolder.setActive(true)
            // When no source is given, the entry is reported as coming from the bottom nav.
            val method = navFrom ?: "bottom_nav"
            page.presenter.onEnter(rewriteDataSubTabId, method)
            // This index matches the flipper child only because init added the views in map key
            // order.
            pageFlipper.displayedChild = index
            return
        }

        // Reached only when page is already current and the call is not forced.
        refreshPage(currentPage, rewriteDataSubTabId)
    }

    /**
     * Only the home and notifications pages expose feed items; other pages give null.
     */
    fun getFeedItems(): List<FeedItem>? {
        currentPage.presenter.let {
            return when (it) {
                is HomeCarouselPresenter -> it.feedItems
                is NotificationsView -> it.visibleItems
                else -> null
            }
        }
    }

    /**
     * For home, the name is its current section id, which may be null. Other pages return fixed
     * labels.
     */
    fun getPageName(): String? {
        currentPage.presenter.let {
            return when (it) {
                is HomeCarouselPresenter -> it.currentSectionId
                is TocPresenter -> "bottom_nav_page_toc"
                is SearchPresenter -> "bottom_nav_page_search"
                is NotificationsView -> "bottom_nav_page_notifications"
                is ProfilePageView -> "bottom_nav_page_profile"
                else -> "bottom_nav_page_unknown"
            }
        }
    }

    fun getSection(): Section? {
        currentPage.presenter.let {
            return when (it) {
                is HomeCarouselPresenter -> it.currentSection
                is NotificationsView -> it.getSection()
                else -> null
            }
        }

    }

    /**
     * Returns true when the back press was handled.
     */
    fun handleBack(): Boolean {
        currentPage.presenter.let {
            // Always go back to home feed
            return if (it is HomeCarouselPresenter) {
                // On home, the result comes from the home presenter's own back handling.
                it.onBackPressed()
            } else {
                // On any other page, back switches to home (key 0) and always reports the press as
                // handled.
                pages[0]?.let { home ->
                    showPage(0, home, false, null, null)
                }
                true
            }
        }
    }

    fun refreshNotifications() {
        notificationsPresenter.disposeSubscription()
    }

    /**
     * An index with no page is ignored without error.
     */
    fun selectPage(index: Int, rewriteDataSubTabId: String?, navFrom: String?) {
        pages[index]?.let { page ->
            showPage(index, page, false, rewriteDataSubTabId, navFrom)
        }
    }

    /**
     * Inflates one tab button without attaching it; init adds it to bottomNavBar.
     */
    private class BottomNavViewHolder(context: Context, parent: ViewGroup, iconResId: Int, descriptionResId: Int) {

        val view: View = LayoutInflater.from(context)
                .inflate(R.layout.bottom_nav_view, parent, false)

        private val icon = view.requireViewById<ImageView>(R.id.bottom_nav_view_icon)

        private val notificationDot = view.requireViewById<View>(R.id.bottom_nav_view_dot)

        private val bottomLine = view.requireViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconResId)
            // Every button starts inactive; showPage later activates the current one.
            icon.alpha = NAV_BAR_INACTIVE_ALPHA
            icon.contentDescription = context.getString(descriptionResId)
        }

        fun setActive(active: Boolean) {
            icon.isSelected = active
            icon.alpha = if (active) NAV_BAR_ACTIVE_ALPHA else NAV_BAR_INACTIVE_ALPHA

            // INVISIBLE keeps the underline's space, so the button keeps its size when it becomes
            // active or inactive.
            bottomLine.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Sets the visibility of the notification dot on top of the icon
         */
        fun setDotVisible(visible: Boolean) {
            // GONE removes the dot from layout entirely, unlike the INVISIBLE underline.
            notificationDot.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * No equals override, so two holders are equal only if they are the same instance.
     */
    private class PageHolder(val pageKey: String, val presenter: PageView, val viewHolder: BottomNavViewHolder)

    fun getFollowingTabView() = tocNavItem.viewHolder.view

    /**
     * Passes the profile tab's button view to the callback and returns the callback's result.
     */
    fun showEducationTip(tryShowEdu: (View) -> Boolean): Boolean = tryShowEdu(profileNavItem.viewHolder.view)
}
