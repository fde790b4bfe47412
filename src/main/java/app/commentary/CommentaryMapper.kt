/*
 * Converts feed items and legacy commentary models into the commentary data types the comment
 * screens consume. toCommentaryDetail builds the UI state for a whole item. It separates the
 * content being discussed (the context item) from the item that carries the flip attribution, and
 * compares them by reference. The two extension functions each map a single comment, recursing
 * into its referredByItems.
 */
package app.commentary

import android.content.Context
import ads.getAuthorLabel
import app.util2.nullIfBlank
import commentary2.CommentaryItemModel
import commentary2.CommentaryUiState
import commentary2.FlipAttribution
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.model.Commentary as LegacyCommentary

object CommentaryMapper {
    /**
     * Convert a FeedItem into a CommentaryUiState.
     *
     * Returns null if the item has no id, social activity id or service.
     */
    fun toCommentaryDetail(
            context: Context,
            item: FeedItem,
            section: Section,
            isMagazineComment: Boolean,
            navFrom: String
    ): CommentaryUiState? {
        // For a status, the discussed content is its originalItem, falling back to the status
        // itself; other items are their own context.
        val contextItem = if (item.isStatus) item.originalItem ?: item else item
        // A status is its own attribution; for other items this may be null, which leaves flip
        // null below.
        val flipAttributionItem = if (item.isStatus) item else item.flipAttributionItem

        // Replies need both the item's canReply and a non-anonymous current user.
        val isCommentable = item.canReply && !FlipboardManager.instance.currentUser.isAnonymous
        // The three early returns are the only null exits; optional fields below never abort the
        // mapping.
        val id = item.id ?: return null
        val socialServiceActivityId = item.socialActivityId ?: return null
        val service = item.service ?: return null
        val serviceString = FlipboardManager.instance.getServiceIcon(item.service)

        // Title, text and author label are run through nullIfBlank before use.
        val primaryTitle = contextItem.strippedTitle?.let(::nullIfBlank)
        val primaryText = contextItem.text?.let(::nullIfBlank)

        // Links that toValidSectionLink cannot convert are dropped; a null sectionLinks list stays
        // null.
        val linkedHashtags =
                contextItem.sectionLinks
                        ?.mapNotNull { it.toValidSectionLink() }
        val authorName = contextItem.getAuthorLabel(context)?.let(::nullIfBlank)
        val primaryImageUrl =
                contextItem.getAvailableImage()?.getLargestAvailableUrl()

        val isStatusItem = contextItem.isStatus

        // Reference equality, not equals. Example: a status with no originalItem makes
        // contextItem, item and flipAttributionItem the same object, so this is true and
        // commenters show on the primary model.
        val isFlipAttributionSameAsContext = (flipAttributionItem === contextItem)
        val primary =
                CommentaryItemModel(
                        title = primaryTitle,
                        text = primaryText,
                        linkedHashtags = linkedHashtags,
                        authorName = authorName,
                        imageUrl = primaryImageUrl,
                        isStatus = isStatusItem,
                        showCommenters = isFlipAttributionSameAsContext
                )

        // When an attribution item exists, its caption and links get the same blank and validity
        // filtering as the primary fields. A dateCreated of zero or less is sent as null.
        val flip =
                flipAttributionItem?.let { attributionItem ->
                    FlipAttribution(
                            captionText = attributionItem.text?.let(::nullIfBlank),
                            sectionLinks =
                                    attributionItem.sectionLinks
                                            ?.mapNotNull { it.toValidSectionLink() },
                            authorDisplayName = attributionItem.authorDisplayName,
                            authorAvatarUrl = attributionItem.authorImage?.largestAvailableUrl,
                            targetMagazineTitle = attributionItem.magazineSectionLink?.title,
                            dateCreated =
                                    attributionItem.dateCreated.takeIf { it > 0L },
                            contextItemIsStatus = contextItem.isStatus,
                            isContextItem = isFlipAttributionSameAsContext
                    )
                }

        // reportSectionId and sourceSectionRemoteId come from the item itself, the current section
        // fields come from the section argument, and authorId comes from the context item, so a
        // status with an original item reports the original's author.
        return CommentaryUiState(
                isCommentable = isCommentable,
                id = id,
                socialServiceActivityId = socialServiceActivityId,
                service = service,
                serviceDisplayName = serviceString,
                primary = primary,
                flip = flip,
                reportSectionId = item.sectionIdToReportWhenFlagged,
                currentSectionId = section.sectionId,
                currentSectionName = section.title,
                isMagazineComment = isMagazineComment,
                sourceSectionRemoteId = item.section?.remoteid,
                navFrom = navFrom,
                authorId = contextItem.userid
        )
    }

    /**
     * Nested referredByItems are converted with default arguments, so hidden and showUrlAsText are
     * not carried down to them.
     */
    fun FeedItem.toCommentary(
            hidden: Boolean = false,
            showUrlAsText: Boolean = false
    ): Commentary {
        // Example: showUrlAsText on, a status with text "  " and urls [u1, u2] gives u1. With urls
        // null or empty, the blank text is kept. Non-status items and non-blank text always keep
        // their text.
        val textCopy: String? =
                if (showUrlAsText) {
                    val urls = getUrls()
                    // Null text counts as blank here.
                    val isTextBlank = text?.isBlank() ?: true
                    if (isTextBlank && this.isStatus) {
                        if (!urls.isNullOrEmpty()) urls.first() else text
                    } else {
                        text
                    }
                } else {
                    text
                }

        return Commentary(
                id = id,
                type = type,
                text = textCopy,
                dateCreated = dateCreated,
                authorDisplayName = authorDisplayName,
                authorUsername = authorUsername,
                authorImage = authorImage?.let { image -> image.toValidImage() },
                userid = userid,
                sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
                sourceURL = sourceURL,
                hidden = hidden,
                referredByItems =
                        referredByItems
                                ?.map { item -> item.toCommentary() },
        )
    }

    /**
     * Unlike toCommentary, this copies authorDescription and hidden from the source model.
     * Elements of referredByItems and sectionLinks must be non-null, because each is asserted with
     * !! and a null element throws.
     */
    fun LegacyCommentary.toCommentaryFromModel(): Commentary {
        return Commentary(
                id = id,
                type = type,
                text = text,
                dateCreated = dateCreated,
                authorDisplayName = authorDisplayName,
                authorUsername = authorUsername,
                authorDescription = authorDescription,
                authorImage = authorImage?.toValidImage(),
                referredByItems =
                        referredByItems?.map { item ->
                            item!!.toCommentaryFromModel()
                        },
                userid = userid,
                sectionLinks =
                        sectionLinks?.mapNotNull { it!!.toValidSectionLink() },
                sourceURL = sourceURL,
                hidden = hidden
        )
    }
}
