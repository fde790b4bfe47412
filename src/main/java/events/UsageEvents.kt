package events

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A usage event of [category] and [action] about an item of [section] (its id and its source's
 * partner id), ready to submit.
 */
fun createUsageEvent(
    category: UsageEvent.EventCategory,
    action: UsageEvent.EventAction,
    section: Section?,
    itemId: String?,
    partnerId: String?,
): UsageEvent = UsageEvent.create(action, category)
    .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
    .set(UsageEvent.CommonEventData.item_id, itemId)
    .set(UsageEvent.CommonEventData.item_partner_id, partnerId)
