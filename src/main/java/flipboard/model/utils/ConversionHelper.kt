package flipboard.model.utils

import flipboard.service.DatabaseHandler
import flipboard.model.Magazine
import app.json.JsonHelper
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

    /**
     * The magazine stored in the current row of the user database's magazines table (its
     * descriptor column holds the Magazine as JSON).
     */
    @JvmStatic
    fun databaseHandlerToMagazine(row: DatabaseHandler): Magazine? =
        JsonHelper.fromJson(row.getString("descriptor"), Magazine::class.java)
}
