package flipboard.gui.section

import android.os.SystemClock
import app.feed.PackageItem
import app.feed.collectFeedItems
import app.rx.EventBus
import flipboard.model.Ad
import io.reactivex.rxjava3.core.Observable
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

/**
 * What the user does during one visit to a section: pages flipped, items viewed and tapped, ad
 * impressions, and the time the section was on screen. [start] opens a visit with a section enter
 * event; [pause]/[resume] leave the time the screen was hidden out; [stop] sends the visit as a
 * section exit event carrying the counts and clears them for the next visit.
 */
class SectionViewUsageTracker @JvmOverloads constructor(
    val inHomeCarousel: Boolean = false,
    val parentSection: Section? = null,
    val navFromSection: Section? = null,
    val navFromItem: FeedItem? = null,
) {
    var flipCount = 0
    var itemClickCount = 0
    var viewedItemCount = 0
    var adImpressionCount = 0
        private set

    /** True between pause and resume (or stop). */
    var isPaused = false
        private set

    /** Milliseconds the section was on screen in this visit, up to the last pause. */
    var timeSpent = 0L
        private set

    private var started = false
    private var resumedAt = 0L

    fun onAdImpression() {
        adImpressionCount++
    }

    fun start(section: Section, navFrom: String?) {
        reset()
        started = true
        resumedAt = SystemClock.elapsedRealtime()
        UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    fun pause() {
        if (started && !isPaused) {
            timeSpent += SystemClock.elapsedRealtime() - resumedAt
            isPaused = true
        }
    }

    fun resume() {
        if (started && isPaused) {
            resumedAt = SystemClock.elapsedRealtime()
            isPaused = false
        }
    }

    /** Ends the visit; without a start nothing is sent. */
    fun stop(section: Section, navFrom: String?) {
        if (!started) return
        pause()
        UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.flip_count, flipCount)
            .set(UsageEvent.CommonEventData.tap_count, itemClickCount)
            .set(UsageEvent.CommonEventData.view_count, viewedItemCount)
            .set(UsageEvent.CommonEventData.time_spent, timeSpent + viewedTime)
            .set(UsageEvent.CommonEventData.number_items, adPlacedCount)
            .submit()
        reset()
    }

    /** Milliseconds the section's items were read outside the list (custom tabs) in this visit. */
    var viewedTime = 0L

    /** Ads placed in the section's feed list in this visit. */
    var adPlacedCount = 0
        private set

    fun onAdPlaced() {
        adPlacedCount++
    }

    /** The feed list's rows now on screen: their items count as seen (see [updateVisibleItems]). */
    fun onItemsDisplayed(items: List<PackageItem>, section: Section, navFrom: String?) =
        updateVisibleItems(items.collectFeedItems(), section, navFrom)

    /** A visit runs whose exit event is not sent yet. */
    fun hasPendingEvents(): Boolean = started

    /** Sends the running visit now (the app goes to the background), as [stop] does. */
    fun submit(section: Section, navFrom: String?) = stop(section, navFrom)

    private fun reset() {
        viewedTime = 0L
        adPlacedCount = 0
        flipCount = 0
        itemClickCount = 0
        viewedItemCount = 0
        adImpressionCount = 0
        timeSpent = 0L
        isPaused = false
        started = false
        seenItemIds.clear()
    }

    /** Ids of the items seen in this visit. */
    private val seenItemIds = HashSet<String>()

    /** Whether a placeholder row is on screen. */
    var placeholderVisible = false

    /**
     * Takes the items now on screen in [section]; those not seen before in this visit are
     * announced on [itemViewedEvents].
     */
    fun updateVisibleItems(items: List<FeedItem>, section: Section, navFrom: String?) {
        val newlySeen = items.count { item -> item.id?.let { seenItemIds.add(it) } == true }
        if (newlySeen > 0) {
            itemViewedBus.post(ItemViewedEvent(section.sectionId, newlySeen))
        }
    }

    /** The tiles of a module ([parentItem]) now on screen count as seen in [section]. */
    fun trackImpressions(items: List<FeedItem>, parentItem: FeedItem, section: Section, navFrom: String?) =
        updateVisibleItems(items, section, navFrom)

    /** The tiles of a carousel ([parentItem]) now on screen count as seen in the section the carousel is in. */
    fun trackItemsViewed(items: List<FeedItem>, parentItem: FeedItem) {
        val newlySeen = items.count { item -> item.id?.let { seenItemIds.add(it) } == true }
        val sectionId = parentItem.sectionID
        if (newlySeen > 0 && sectionId != null) {
            itemViewedBus.post(ItemViewedEvent(sectionId, newlySeen))
        }
    }

    /** A pagebox ([item], of [type], drawn as [displayStyle]) came on screen in [section], at [index] of its feed. */
    fun trackPageboxDisplayed(section: Section, item: FeedItem, type: String, displayStyle: String, index: Int) {
        UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.display_style, displayStyle)
            set(UsageEvent.CommonEventData.type, type)
            set(UsageEvent.CommonEventData.page_num, index)
            set(UsageEvent.CommonEventData.number_items, item.items?.size ?: 0)
        }.submit()
    }

    /** [count] items of the section [sectionId] came on screen for the first time in a visit. */
    class ItemViewedEvent(val sectionId: String, val count: Int)

    companion object {
        private val itemViewedBus = EventBus<ItemViewedEvent>()

        @JvmStatic
        fun itemViewedEvents(): Observable<ItemViewedEvent> = itemViewedBus.events()

        private val itemViewDurationBus = EventBus<ItemViewDuration>()

        /** Tells listeners how long an item shown outside the app's screens (a custom tab) was viewed. */
        @JvmStatic
        fun report(duration: ItemViewDuration) = itemViewDurationBus.post(duration)

        @JvmStatic
        fun itemViewDurations(): Observable<ItemViewDuration> = itemViewDurationBus.events()

        /** Reports that [ad] was placed at row [index] of [section]'s list, [drift] rows from its slot [position]. */
        @JvmStatic
        fun recordAdPlacement(section: Section, index: Int, position: Int, drift: Int, ad: Ad) =
            UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.display, section)
                .set(UsageEvent.CommonEventData.type, "ad_placement")
                .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
                .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
                .set(UsageEvent.CommonEventData.page_num, index)
                .set(UsageEvent.CommonEventData.number_items, position)
                .set(UsageEvent.CommonEventData.reasons, "drift:$drift")
                .submit()

        /** A tap on the section's [target] control (such as "flip_compose"), sent with [UsageEvent.submit]. */
        @JvmStatic
        fun createEvent(feedId: String?, target: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, feedId)
                .set(UsageEvent.CommonEventData.target_id, target)
    }
}
