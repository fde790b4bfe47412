package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import items.AudioItem
import items.FeedItemWrapper
import items.GalleryItem
import items.ImageItem
import items.ItemContainer
import items.PostItem
import items.StatusContentItem
import items.FranchiseItemWrapper
import items.ValidCore
import items.ValidItem

/** The link as a [ValidSectionLink]; null when it has no section id. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid ?: return null
    return ValidSectionLink(
        id,
        type,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service = service,
        authorDisplayName = authorDisplayName,
        userID = userID,
        username = username ?: authorUsername,
        verifiedType = verifiedType,
        text = text,
        range = range,
    )
}

/** The image as a [ValidImage] with the sizes it has; null when it has no URL at all. */
fun Image.toValidImage(): ValidImage? {
    val urls = listOf(
        Image.SMALL_MAX to smallURL,
        Image.MEDIUM_MAX to mediumURL,
        Image.LARGE_MAX to largeURL,
        Int.MAX_VALUE to xlargeURL,
    ).mapNotNull { (size, url) -> url?.let { size to it } }
    if (urls.isEmpty()) return null
    return ValidImage(
        urls,
        original_width,
        original_height,
        dominantColors,
        focus,
        animated,
        noCrop(),
        drawable,
        attribution,
        sourceURL,
    )
}

/**
 * The fields every valid item needs; null without an id or a type. With [strict], an item must also
 * have something to show: a title (for a section item, its section's), a text or an image.
 */
fun FeedItem.getValidCore(strict: Boolean = true): ValidCore<FeedItem>? {
    val itemId = id ?: return null
    if (type == null) return null
    val shownTitle = strippedTitle?.takeIf { it.isNotEmpty() } ?: section?.title
    if (strict && shownTitle.isNullOrBlank() && text.isNullOrBlank() && availableImage == null) return null
    return ValidCore(itemId, this, service ?: DEFAULT_SERVICE, shownTitle, sourceDomain, dateCreated, paywall)
}

/** The item as a [ValidItem] of its type; null when it lacks what [getValidCore] asks for. */
fun FeedItem.toValidItem(strict: Boolean = true): ValidItem<FeedItem>? {
    val core = getValidCore(strict) ?: return null
    // Topics recommended to follow come as a franchise: the item's own items are its topics.
    if (isRecommendedTopics) return FranchiseItemWrapper(core, strippedTitle.orEmpty())
    if (isSection) {
        // A section item needs the section it links to.
        val target = section ?: return null
        val link = target.toValidSectionLink() ?: return null
        return FeedItemWrapper(core, link, target.tileImage?.toValidImage(), target.image?.toValidImage(), availableImage?.toValidImage())
    }
    if (isPost) return PostItem(core, sourceURL, service.takeIf { isFromThirdPartyService })
    if (isStatus) return StatusContentItem(core, text, sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() })
    if (isImage) return ImageItem(core)
    if (isAlbum) return GalleryItem(core)
    return ValidItem(type, core)
}

/** The item as a playable [ItemContainer]; null when it lacks what [getValidCore] asks for. */
fun FeedItem.toVideoItem(strict: Boolean = true): ItemContainer<FeedItem>? {
    val core = getValidCore(strict) ?: return null
    return ItemContainer(
        type, core, availableImage?.toValidImage(), section?.toValidSectionLink(),
        duration.takeIf { it > 0 }?.toInt(), dateCreated.takeIf { it > 0 }, sourceURL, sponsor,
        strippedExcerptText, authorDisplayName, exclusivityType,
    )
}

/** The item as a playable [AudioItem]; null without a stream URL or without what [getValidCore] asks for. */
fun FeedItem.toAudioItem(strict: Boolean = true): AudioItem<FeedItem>? {
    val url = audioURL ?: return null
    val core = getValidCore(strict) ?: return null
    return AudioItem(core, url, availableImage?.toValidImage(), subtitle, null, authorDisplayName, section?.remoteid)
}

/** The subsection as a [ValidSectionLink]; null when it has no section id. */
fun TopicInfo.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid ?: return null
    return ValidSectionLink(id, feedType = feedType, title = title, image = tileImage?.toValidImage(), service = service)
}

/** The section as a [ValidSectionLink]; null when it has no section id. */
fun FeedSection.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid ?: return null
    return ValidSectionLink(
        id,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        service = service,
        userID = userid,
        verifiedType = verifiedType,
        authorDisplayName = authorDisplayName,
    )
}

private const val DEFAULT_SERVICE = "flipboard"

/** Stands for an invite that could not be read; compared by identity. */
@JvmField
val invalidInvite = Invite()

/** The section as a [ValidSectionLink] to open it by. */
fun flipboard.service.Section.toValidSectionLink(): ValidSectionLink = ValidSectionLink(
    remoteId,
    feedType = feedType,
    title = title,
    description = description,
    image = tocSection.image?.toValidImage(),
    service = service,
    userID = tocSection.userid,
)
