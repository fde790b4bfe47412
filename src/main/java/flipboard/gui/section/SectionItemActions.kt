/*
 * Opens the flip composer for a feed item by starting the activity that
 * ItemFlipPresenter.reflipIntent builds. Values the caller passes (title, thumbnail, description,
 * origin) take priority over the item's own, and everything else is read from the item and its
 * flip attribution.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.flip.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** Adds an item of a feed to one of the user's magazines, through the flip composer. */
object SectionItemActions {
    /**
     * Each fallback is used only when the caller's value is null. The thumbnail falls back to the
     * item's smallest available image, the text to plainText and then text, and navFrom to "feed".
     * The target service is always "flipboard".
     */
    fun addToSection(
        activity: FlipboardActivity,
        item: FeedItem,
        sectionLink: ValidSectionLink?,
        section: Section,
        position: Int,
        layoutType: String?,
        title: String?,
        imageUrl: String?,
        description: String?,
        isPromoted: Boolean,
        sourceSection: Section?,
        sourceItem: FeedItem?,
        origin: String?,
    ) {
        // Null when the item has no flip attribution, which leaves both the attribution avatar and
        // the attribution name null.
        val flipAttribution = item.flipAttributionItem
        activity.startActivity(
            ItemFlipPresenter.reflipIntent(
                activity, section, item, isPromoted,
                referenceLink = item.sourceURL,
                targetServiceId = "flipboard",
                skipMagazineSelection = false,
                itemThumbnail = imageUrl ?: item.availableImage?.smallestAvailableUrl,
                itemTitle = title ?: item.title,
                flipAttributionAvatar = flipAttribution?.authorImage?.smallestAvailableUrl,
                flipAttributionName = flipAttribution?.authorDisplayName,
                itemAttributionName = item.authorDisplayName,
                itemType = item.type,
                itemText = description ?: item.plainText ?: item.text,
                itemSocialId = item.socialActivityId,
                service = item.service,
                dateCreated = item.dateCreated,
                navFrom = origin ?: "feed",
            )
        )
    }
}
