/*
 * Builds a section link for the author of a feed item. A remote id is derived from the item's
 * author username, or from its user id when there is no username. Item fields are copied into a
 * ValidSectionLink of type "author".
 */
package ads

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object AuthorSectionLinks {
    /**
     * The username takes priority: an item with both a username and a user id gets the
     * username-based id. An item with neither gets null.
     */
    private fun buildAuthorKey(item: FeedItem): String? {
        val authorUsername = item.getAuthorUsername()
        val userid = item.getUserid()
        return when {
            authorUsername != null -> Section.remoteIdForUsername(authorUsername)
            userid != null -> Section.remoteIdForUserId(userid)
            else -> null
        }
    }

    fun createAuthorSectionLink(item: FeedItem): ValidSectionLink? {
        // Returns null, and builds no link, whenever no author key can be derived.
        val key = buildAuthorKey(item) ?: return null
        return ValidSectionLink(
            key,
            "author",
            item.getFeedType(),
            item.getTitle(),
            item.getDescription(),
            item.getAuthorImage()?.toValidImage(),
            service = item.getService(),
            isPrivate = item.get_private(),
            authorDisplayName = item.getAuthorDisplayName()
        )
    }
}
