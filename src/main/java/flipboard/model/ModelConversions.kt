package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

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
    )
}
