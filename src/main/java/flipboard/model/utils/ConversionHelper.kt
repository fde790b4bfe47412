package flipboard.model.utils

import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.service.Section

/**
 * Turns app objects into the server's model classes.
 */
object ConversionHelper {

    /** A link to the section, carrying linkUrl as its web address. */
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, linkUrl: String?): FeedSectionLink =
        FeedSectionLink().apply {
            remoteid = section.remoteId
            title = section.title
            description = section.description
            feedType = section.feedType
            type = section.feedType
            service = section.service
            image = section.imageUrl?.let { Image(null, null, it) }
            sourceURL = linkUrl
        }
}
