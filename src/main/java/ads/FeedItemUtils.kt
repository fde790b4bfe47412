/*
 * Extension helpers on FeedItem. One unwraps an activity item to the item it refers to. The other
 * maps the item's embedded section onto the current user's section object.
 */
package ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemUtils {
    fun FeedItem.resolveReferredItem(): FeedItem {
        // A non-activity item, or an activity item with no referred item, yields the item itself.
        return if (isActivityItem) refersTo ?: this else this
    }

    fun FeedItem.getSectionForItem(): Section? {
        // Returns null when the item carries no section; otherwise whatever the user's
        // getOrCreateSection returns for that section's id, type, title, service and largest image
        // URL.
        return section?.let {
            val userSection = FlipboardManager.instance.currentUser
                    .getOrCreateSection(section.remoteid, section.feedType, section.title,
                            section.service, section.image?.largestAvailableUrl, false)
            userSection
        }
    }
}
