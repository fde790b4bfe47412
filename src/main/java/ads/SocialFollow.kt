/*
 * Classifies feed items by the "item_why" entry of their additionalUsage map: social-follow flips
 * and likes, and phantom follows, where the item came from a follow but its "franchise_source"
 * matches none of the current user's sections.
 */
package ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

val FeedItem.isFromSocialFollow: Boolean
    get() {
        // A null map, a missing key or any other value gives false.
        return when (additionalUsage?.get("item_why")) {
            "person_follow", "person_follow_like" -> true
            else -> false
        }
    }

val FeedItem.isFromSocialFollowFlip: Boolean
    get() {
        return when (additionalUsage?.get("item_why")) {
            "person_follow" -> true
            else -> false
        }
    }

val FeedItem.isFromSocialFollowLike: Boolean
    get() {
        return when (additionalUsage?.get("item_why")) {
            "person_follow_like" -> true
            else -> false
        }
    }

val FeedItem.isPhantomFollow: Boolean
    get() {
        val why = additionalUsage?.get("item_why")
        // Case-insensitive, so "person_follow_like" and any other value containing "Follow" also
        // count.
        val isFollow = why is String && why.contains(other = "follow", ignoreCase = true)
        val topic: Any? = additionalUsage?.get("franchise_source")
        return if (isFollow
                && topic is String
                && FlipboardManager.instance.currentUser.sections.none {
                    Section.equalsWith(it.remoteId, topic)
                }) true else false
    }
