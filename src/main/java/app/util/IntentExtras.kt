package app.util

import android.content.Intent
import flipboard.model.FeedItem
import flipboard.io.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FollowManager
import flipboard.service.Section
import ads.CrashReporter

/**
 * Extra properties to be attached to an Intent.
 */
object IntentExtras {

    /**
     * Needs both the section id and the item id written by putSectionExtra and putItemExtra.
     */
    fun getItemExtra(intent: Intent): FeedItem? {
        val section = getSectionExtra(intent)
        val itemId = intent.getStringExtra("extra_item_id")

        // Fall back to the item cache when the section doesn't have the item.
        val item = section?.getItemById(itemId)
            ?: (if (itemId != null) FeedItemCache.getFeedItem(null, itemId) else null)
            ?: FollowManager.findItem(itemId)

        // A missing item is reported as non-fatal and returned as null. If the section was also
        // missing, getSectionExtra has already reported that too, giving two reports.
        if (item == null) {
            CrashReporter.reportNonFatal(
                IllegalStateException("can't find item"),
                "section [ID: ${section?.sectionId}, type: ${section?.sectionType}, item count: ${section?.items?.size}], " +
                    "item ID: $itemId, item cache count: ${FeedItemCache.cacheCount}, extras: ${intent.extras}"
            )
            return null
        }
        return item
    }

    fun getNavFromExtra(intent: Intent): String? {
        return intent.getStringExtra("extra_nav_from")
    }

    /**
     * The current user's section, else one a screen registered with FollowManager; null when the
     * id is absent or neither has it. Every miss is reported as non-fatal.
     */
    fun getSectionExtra(intent: Intent): Section? {
        val sectionId = intent.getStringExtra("extra_section_id")
        val section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
            ?: FollowManager.findSection(sectionId)
        if (section == null) {
            CrashReporter.reportNonFatal(
                IllegalStateException("can't find section"),
                "section ID: $sectionId, extras: ${intent.extras}"
            )
            return null
        }
        return section
    }

    /**
     * A null item stores a null id, which getItemExtra then reports as a missing item.
     */
    fun putItemExtra(intent: Intent, item: FeedItem?) {
        intent.putExtra("extra_item_id", item?.id)
    }

    fun putNavFromExtra(intent: Intent, navFrom: String?) {
        intent.putExtra("extra_nav_from", navFrom)
    }

    fun putSectionExtra(intent: Intent, value: Section?) {
        intent.putExtra("extra_section_id", value?.sectionId)
    }
}
