package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events about a section, or about an item in a section, with the section and item fields
 * already set. Note the argument order: category before action.
 */
object UsageEventFactory {

    /**
     * Sets section_id when a section is given.
     */
    @JvmStatic
    fun createSectionEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[UsageEvent.CommonEventData.section_id] = section.remoteId
        }
        return event
    }

    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?): UsageEvent =
        createSectionEvent(category, action, section)

    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem, partnerId: String?): UsageEvent =
        createItemEvent(category, action, section, item, partnerId, -1)

    /**
     * Adds item_id, item_type and, when given, item_partner_id; page_num only for a pageNum of 0 or
     * more (-1 means no page).
     */
    @JvmStatic
    fun createItemEvent(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem,
        partnerId: String?,
        pageNum: Int,
    ): UsageEvent {
        val event = createSectionEvent(category, action, section)
        event[UsageEvent.CommonEventData.item_id] = item.id
        event[UsageEvent.CommonEventData.item_type] = item.type
        event[UsageEvent.CommonEventData.item_partner_id] = partnerId
        if (pageNum >= 0) {
            event[UsageEvent.CommonEventData.page_num] = pageNum
        }
        return event
    }
}
