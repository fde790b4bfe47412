package app.welnetix

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/**
 * What a Welnetix card shows of one story: its title, time (seconds since the epoch), image, the
 * link the card opens and the source it names.
 */
class WelnetixPostItem(
    val title: String?,
    val timestamp: Long?,
    val deepLinkUrl: String?,
    val images: List<ValidImage>?,
    val sectionLink: ValidSectionLink?,
    val sourceUrl: String?,
)

object WelnetixPostItemMapper {
    /** Posts and videos with a title; null for any other item. */
    fun fromFeedItem(item: FeedItem): WelnetixPostItem? {
        if (item.type != "post" && item.type != "video") return null
        val title = item.strippedTitle?.takeIf { it.isNotBlank() } ?: return null
        val link = item.sectionLinks?.firstOrNull()
        return WelnetixPostItem(
            title,
            item.dateCreated.takeIf { it > 0 },
            item.sourceURL,
            item.availableImage?.toValidImage()?.let { listOf(it) },
            link?.toValidSectionLink()?.copy(url = link.sourceURL),
            item.sourceURL,
        )
    }
}
