package usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Reports that [ad] was placed in [section] at [placementIndex] (counted in stories); [pageNum] is
 * the page it was placed on, [item] the item it was placed next to, when known.
 */
fun logAdPlacement(section: Section, placementIndex: Int, pageNum: Int, item: FeedItem?, ad: Ad) {
    val event = if (item != null) {
        UsageEventFactory.createItemEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.display_item, section, item, null, pageNum)
    } else {
        UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.display_item, section)
            .set(UsageEvent.CommonEventData.page_num, pageNum)
    }
    event.set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
        .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
        .set(UsageEvent.CommonEventData.number_items, placementIndex)
        .submit()
}
