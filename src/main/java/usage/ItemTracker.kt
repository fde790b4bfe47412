/*
 * Builds item usage events with UsageEventFactory.createItemEvent and submits each one at once: an
 * enter event when an item is opened, and an exit event carrying the time spent and the view
 * count. Both go through itemEvent, which adds the navigation source and, only when present, the
 * referring section and the promoted flag.
 */
package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of an item read outside the app's item screens (a custom tab): entering it and
 * leaving it with the time spent. The position in a round-up carousel is not reported.
 */
object ItemTracker {
    fun trackItemEnter(item: FeedItem, section: Section, navFrom: String, referringSectionId: String?, partnerId: String?,
                       positionInRoundUpCarousel: Int, isItemPromoted: Boolean) {
        // No page number is passed, so itemEvent's default of -1 keeps page_num off the enter
        // event.
        itemEvent(UsageEvent.EventAction.enter, item, section, navFrom, referringSectionId, partnerId, isItemPromoted).submit()
    }

    fun trackItemExit(item: FeedItem, section: Section, fromAd: Boolean, viewCount: Int, pageNum: Int, timeSpent: Long, navFrom: String,
                      partnerId: String?, isPreview: Boolean, positionInRoundUpCarousel: Int, isItemPromoted: Boolean) {
        // The exit event never carries a referring section; page_num is set only when pageNum is 0
        // or more.
        itemEvent(UsageEvent.EventAction.exit, item, section, navFrom, null, partnerId, isItemPromoted, pageNum).apply {
            set(UsageEvent.CommonEventData.time_spent, timeSpent)
            set(UsageEvent.CommonEventData.view_count, viewCount)
        }.submit()
    }

    private fun itemEvent(action: UsageEvent.EventAction, item: FeedItem, section: Section, navFrom: String, referringSectionId: String?,
                          partnerId: String?, isItemPromoted: Boolean, pageNum: Int = -1) =
        UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item, action, section, item, partnerId, pageNum).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            // A null referring section leaves the field off the event rather than sending null.
            referringSectionId?.let { set(UsageEvent.CommonEventData.referring_section_id, it) }
            // Only promoted items get this field; others carry no promoted value at all.
            if (isItemPromoted) set(UsageEvent.CommonEventData.promoted, true)
        }
}
