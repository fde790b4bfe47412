/*
 * Builds usage events for flipping items into magazines and for tapping "create magazine". It also
 * converts the legacy model magazine into the data-model Magazine. buildFlipEvent returns its
 * event unsubmitted, so the caller must submit it, but it fires the item's ad flip URLs at once.
 * trackMagazineCreate submits its event itself. Both events record the current user's magazine
 * count.
 */
package app.boards

import com.flipboard.data.models.Magazine
import ads.remoteIdToId
import app.util2.DisplayUtils
import flipboard.io.FetchTimeCache
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

internal object MagazineEventFactory {
    fun buildFlipEvent(magazine: Magazine,
                               isPromotedItem: Boolean,
                               referUrl: String?,
                               section: Section?,
                               feedItem: FeedItem,
                               navFrom: String,
                               hasCaption: Boolean,
                               mentionsSize: Int): UsageEvent {
        val usageEvent = UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null, -1)

        // The event carries the id converted from remoteId, not the raw remote id.
        val magazineId = remoteIdToId(magazine.remoteId)

        usageEvent.set(UsageEvent.CommonEventData.type, if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
        usageEvent.set(UsageEvent.CommonEventData.magazine_name, magazine.title)
        // A null category is logged as an empty string.
        usageEvent.set(UsageEvent.CommonEventData.magazine_category, magazine.category ?: "")
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        usageEvent.set(UsageEvent.CommonEventData.refer_url, referUrl)

        usageEvent.set(UsageEvent.CommonEventData.method,
                if (hasCaption) UsageEvent.EventDataMethod.with_caption else UsageEvent.EventDataMethod.without_caption)
        if (isPromotedItem) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
        }
        // target_id is set only when the flipped item is a section and its section is non-null.
        if (feedItem.isSection() && feedItem.getSection() != null) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, feedItem.getSection().remoteid)
        }
        // number_items holds how many magazines the current user has, not a count of flipped
        // items.
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().currentUser.magazines.size)

        // tap_count carries mentionsSize.
        usageEvent.set(UsageEvent.CommonEventData.tap_count, mentionsSize)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)

        val adMetricValues = feedItem.getAdMetricValues()
        // The ad flip URL is sent while the event is being built, even if the caller never submits
        // the event.
        if (adMetricValues?.flip != null) {
            AdRuntime.sendUrls(listOf(adMetricValues.flip))
        }

        // Default magazines get magazine_type "default_" followed by their title.
        if (magazine.isDefault) {
            val magazineType = DisplayUtils.concat("default_", magazine.title)
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, magazineType)
        }
        return usageEvent
    }

    fun trackMagazineCreate(sectionId: String?, targetId: String?, navFrom: String?) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        usageEvent.set(UsageEvent.CommonEventData.section_id, sectionId)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().currentUser.magazines.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    /**
     * Returns null if any of remoteid, service, magazineTarget, visibility key or author userid is
     * missing. A missing title or description becomes an empty string. The image falls back from
     * the small image URL to imageURL. The fetch time is looked up by magazineTarget.
     */
    fun flipboard.model.Magazine.toMagazine() : Magazine? {
        val magazine = this
        return Magazine(
                magazine.title ?: "",
                magazine.remoteid ?: return null,
                magazine.service ?: return null,
                magazine.magazineTarget ?: return null,
                magazine.description ?: "",
                magazine.image?.smallURL ?: magazine.imageURL,
                magazine.magazineDateCreated,
                FetchTimeCache.getFetchTime(magazine.magazineTarget),
                magazine.magazineVisibility?.key ?: return null,
                magazine.magazineCategory,
                magazine.magazineIsDefault,
                magazine.author?.userid ?: return null,
                magazine.exchange
        )
    }
}
