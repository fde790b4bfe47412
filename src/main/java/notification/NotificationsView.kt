/*
 * Shows the user's notifications in a swipe-to-refresh list, with two filter toggles that choose
 * among three sections: all, social and content. A filter tap runs updateEmptyState, which sets
 * the empty-state texts and calls setSection. setSection swaps the single event subscription to
 * the chosen section and starts a refresh. From then on the section's events drive buildItems,
 * which turns section items into adapter rows, and switch the refresh spinner on and off.
 * Scrolling near the end asks FeedRefresher for more of the current section through the endless
 * scroll listener.
 */
package notification

import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import prompt.NotificationPrompt
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.observeOnComputation
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EndlessScrollListener
import flipboard.gui.NavigableView
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeatureFlags
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.disposables.Disposable

class NotificationsView(private val activity: FlipboardActivity) : NavigableView {
    /**
     * Set by each buildItems call to whether that update marked items read; maybeShowPrompt shows
     * the prompt only while it is true.
     */
    private var markReadOnResume = false

    private val allSection: Section
    private val socialSection: Section
    private val contentSection: Section
    /**
     * Null until the first setSection call. Compared by equality in setSection, trackEnter and
     * trackTap to tell which filter is active.
     */
    private var currentSection: Section? = null

    /**
     * Holds the subscription to currentSection's events. Disposed and replaced whenever the
     * section changes, so only one section ever feeds the list.
     */
    private var subscription: Disposable? = null

    private val container: FrameLayout

    private val layoutManager: LinearLayoutManager
    private val recyclerView: RecyclerView
    private val clearFilterView: View
    private val socialFilter: CompoundButton
    private val contentFilter: CompoundButton
    private val emptyText: TextView
    private val emptySubtext: TextView
    private val adapter: NotificationAdapter
    private val scrollListener: EndlessScrollListener
    private val swipeRefresh: SwipeRefreshLayout

    init {
        val user = FlipboardManager.instance.currentUser
        allSection = user.allSection
        socialSection = user.socialSection
        contentSection = user.contentSection

        layoutManager = LinearLayoutManager(activity)
        adapter = NotificationAdapter(activity)
        // Runs as the list nears its end. Nothing is loaded before a section is set, or when the
        // section reports it cannot load more.
        scrollListener = EndlessScrollListener(layoutManager) {
            currentSection?.run {
                if (canLoadMore()) {
                    FeedRefresher.loadMore(this, false)
                }
            }
        }

        container = FrameLayout(activity)
        // The container is passed only as the parent for layout params; the inflated view is not
        // attached until container.addView at the end of init.
        val rootView = activity.layoutInflater.inflate(R.layout.notifications_container_layout, container, false)
        swipeRefresh = rootView.findViewById(R.id.swipe_container)!!
        recyclerView = rootView.findViewById(R.id.notifications_list)!!
        clearFilterView = rootView.findViewById(R.id.notifications_filter_clear)!!
        socialFilter = rootView.findViewById(R.id.notifications_filter_social)!!
        contentFilter = rootView.findViewById(R.id.notifications_filter_content)!!
        emptyText = rootView.findViewById(R.id.notifications_empty_text)!!
        emptySubtext = rootView.findViewById(R.id.notifications_empty_subtext)!!
        swipeRefresh.apply {
            isEnabled = true
            setOnRefreshListener { refresh() }
            setColorSchemeResources(R.color.brand_red)
        }
        recyclerView.apply {
            setLayoutManager(this@NotificationsView.layoutManager)
            setAdapter(this@NotificationsView.adapter)
        }
        val emptyView = rootView.findViewById<View>(R.id.empty_view)!!
        // Keeps empty_view in step with the adapter's row count; see EmptyViewObserver.
        adapter.registerAdapterDataObserver(EmptyViewObserver(emptyView))
        recyclerView.addOnScrollListener(scrollListener)

        rootView.apply {
            findViewById<View>(R.id.notification_sub_tab_settings)!!.setOnClickListener { FLPreferenceActivity.launch(activity, FLPreferenceActivity.Page.PushNotifications) }
            findViewById<View>(R.id.notification_refresh_button)!!.setOnClickListener { refresh() }
        }
        // Unchecking both toggles makes updateEmptyState fall through to allSection. The tap is
        // tracked with whether the section actually changed.
        clearFilterView.setOnClickListener {
            socialFilter.isChecked = false
            contentFilter.isChecked = false
            trackTap(it, updateEmptyState())
        }
        // The toggle already holds its new checked state when this listener runs.
        socialFilter.setOnClickListener { trackTap(it, updateEmptyState()) }
        contentFilter.setOnClickListener { trackTap(it, updateEmptyState()) }

        container.addView(rootView)
    }

    /**
     * Filters the section's items into list rows and hands them to the adapter. markItemsRead is
     * stored in markReadOnResume before the prompt check.
     */
    private fun buildItems(section: Section, markItemsRead: Boolean = false) {
        // Drop the current user's own notifications and those without text
        val items = section.items.filterNot { feedItem ->
            FlipboardManager.instance.currentUser.isOwnItem(feedItem, true)
        }.filter { feedItem ->
            feedItem.text?.isNotEmpty() == true
        }.map { feedItem ->
            NotificationListItem.Factory.createItem(feedItem)
        }

        // With no usable items while offline, the list gets a single network-error row. With 3
        // items, the network up and the section not at its end, it gets those 3 items plus a
        // load-more row. In every other case, including no items while online, the items go in
        // unchanged, so an empty list lets the empty view show.
        var updatedItems = when {
            items.isEmpty() && !FlipboardManager.instance.networkManager.isConnected() -> listOf(NotificationListItem.Factory.networkError)
            !section.hasReachedEnd() && items.isNotEmpty() && FlipboardManager.instance.networkManager.isConnected() -> (items + NotificationListItem.Factory.loadMore)
            else -> items
        }

        adapter.updateItems(section, updatedItems)
        markReadOnResume = markItemsRead
        maybeShowPrompt()
    }

    /**
     * Social is checked before content, so it wins if both toggles are on. Returns setSection's
     * result, which is true only when the section changed.
     */
    private fun updateEmptyState(): Boolean {
        val targetSection: Section
        if (socialFilter.isChecked) {
            targetSection = socialSection
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(R.string.notifications_empty_state_social_message)
            emptySubtext.setText(R.string.notifications_empty_state_social_description)
        } else if (contentFilter.isChecked) {
            targetSection = contentSection
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(R.string.notifications_empty_state_content_message)
            emptySubtext.setText(R.string.notifications_empty_state_content_description)
        } else {
            targetSection = allSection
            clearFilterView.visibility = View.GONE
            emptyText.setText(R.string.notifications_empty_state_all_message)
            emptySubtext.setText(R.string.notifications_empty_state_social_description)
        }
        return setSection(targetSection)
    }

    private fun trackEnter() {
        // Both a null section and allSection count as "recent".
        val type = when (currentSection) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }
        UsageEvent.Companion.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).submit()
    }

    /**
     * success carries updateEmptyState's result, i.e. whether the tap switched sections. Views
     * other than the three filters give a null type.
     */
    private fun trackTap(target: View, success: Boolean) {
        val type = when (target) {
            clearFilterView -> UsageEvent.EventDataType.notification_clear
            socialFilter -> UsageEvent.EventDataType.notification_social
            contentFilter -> UsageEvent.EventDataType.notification_content
            else -> null
        }

        // Read after the tap's updateEmptyState call, so this is the section the tap led to.
        val targetType = when (currentSection) {
            socialSection -> UsageEvent.EventDataType.notification_social
            contentSection -> UsageEvent.EventDataType.notification_content
            else -> UsageEvent.EventDataType.notification_recent
        }

        UsageEvent.Companion.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.target_id, targetType).set(UsageEvent.CommonEventData.success, success).submit()
    }

    private fun setSection(section: Section?): Boolean {
        // Repeating the current section is a no-op that returns false. A null section while
        // currentSection is also null still goes through and clears the list.
        if (currentSection != null && currentSection == section) {
            return false
        }
        currentSection = section
        // The old subscription is dropped first, so the previous section's events can no longer
        // rebuild the list.
        subscription?.dispose()
        subscription = null

        section?.run {
            subscription = events.events().bindView(container)
                    .filter { event ->
                        event is Section.Event.Started || event is Section.Event.Updated || event is Section.Event.Failed
                    }
                    .observeOnComputation()
                    .doOnNext { event ->
                        when (event) {
                            is Section.Event.Started -> {
                                // Starts served from cache do not show the spinner.
                                if (!event.cached) {
                                    setRefreshing(true)
                                }
                            }
                            is Section.Event.Updated -> {
                                // Any non-empty update marks all of the section's items read and
                                // zeroes the unread count. Passing true to buildItems then makes
                                // maybeShowPrompt show the prompt.
                                var markRead = false
                                val sectionItems = items
                                if (sectionItems.isNotEmpty()) {
                                    markRead = true
                                    FlipboardManager.instance.markItemsRead(this, sectionItems)
                                    FlipboardManager.instance.currentUser.setUnreadCount(0)
                                }
                                buildItems(this, markRead)
                                setRefreshing(false)
                            }
                            else -> {
                                // Failed events rebuild the rows without marking anything read.
                                // Offline with no items, buildItems turns this into the
                                // network-error row.
                                buildItems(this)
                                setRefreshing(false)
                            }
                        }
                    }.subscribeWith(LoggingDisposableObserver())
            // Called only after subscribing, so the events this refresh produces reach the handler
            // above.
            refresh()
        } ?: adapter.updateItems(section, emptyList())
        // Logged after currentSection is updated, so the event names the new section.
        trackEnter()

        return true
    }

    private fun maybeShowPrompt() {
        if (markReadOnResume) {
            NotificationPrompt.show(activity)
        }
    }

    private fun refresh() {
        currentSection?.run {
            // When a fetch starts, the list is cleared, paging is reset, and the spinner shows at
            // the top. Either way buildItems then renders whatever items the section holds at that
            // moment.
            if (FeedRefresher.refreshIfNeeded(this, false, false, FeatureFlags.instance.getNotificationFetchLimitOverride())) {
                adapter.updateItems(this, emptyList())
                scrollListener.reset()
                setRefreshing(true)
                scrollToTop()
            }
            buildItems(this, false)
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    /**
     * A push-notification origin forces the social filter on and content off. The entry is logged
     * for the section already shown. updateEmptyState then switches sections if needed, and
     * setSection logs that switch again.
     */
    override fun onNavigationEvent(navigationInfo: String?, origin: String?) {
        maybeShowPrompt()
        if (origin == "push_notification") {
            socialFilter.isChecked = true
            contentFilter.isChecked = false
        }
        currentSection?.run {
            trackEnter()
        }
        updateEmptyState()
    }

    override fun updateLastSeenTime() {
        // Takes the first item of whichever section is current, not only the social one.
        val firstSocialItem = currentSection?.items?.firstOrNull()
        if (firstSocialItem != null) {
            val date = firstSocialItem.dateCreated
            // Only the creation date of that first item is handed to the adapter.
            adapter.markNotificationRead(date)
        }
    }

    override val view: View
        get() = container

    val visibleItems: List<FeedItem>
        get() {
            val items = adapter.getItems().map {
                it.item
            }
            // subList excludes its end index, so last + 1 is passed. With first 2 and last 5 it takes rows 2 to 5.
            // Header, load-more and error rows have no item and are dropped.
            val first = layoutManager.findFirstVisibleItemPosition()
            // NO_POSITION means no row is laid out, for example when the adapter is empty.
            if (first == RecyclerView.NO_POSITION) {
                return emptyList()
            }
            return items.subList(first, layoutManager.findLastVisibleItemPosition() + 1).filterNotNull()
        }

    fun getSection(): Section? = currentSection

    fun disposeSubscription() {
        // The field keeps the disposed subscription; the next setSection disposes it again before
        // replacing it.
        subscription?.dispose()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * An inner class, so it can read the adapter's row count. Only whole-list changes, inserts and
     * removals are watched, since these are the callbacks overridden here and the ones that change
     * that count.
     */
    private inner class EmptyViewObserver(private val emptyView: View) : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateVisibility()
        }

        fun updateVisibility() {
            // Shown exactly when the adapter has zero rows; a single load-more or error row is
            // enough to hide it.
            emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }
}
