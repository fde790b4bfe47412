/*
 * Maps a BoxerItem onto a new FeedItem, copying fields one by one. Private helpers turn the item's
 * image, topic and publisher into an Image and section links, and each helper returns null when
 * data it needs is missing. Null links are dropped, so sectionLinks holds zero, one or two
 * entries, with the topic link before the publisher link.
 */
package flipboard.boxer.model.util

import flipboard.boxer.model.Publisher
import flipboard.boxer.model.BoxerItem
import flipboard.boxer.model.Topic
import flipboard.model.BoxerImage
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image

object BriefingConversionHelper {

    /**
     * Convert a Briefing item to a [FeedItem]
     *
     * @param boxerItem the item to convert
     * @return the converted FeedItem
     */
    @JvmStatic
    fun convertBriefingItemToFlipboardItem(boxerItem: BoxerItem): FeedItem {
        val flipboardItem = FeedItem()
        with(flipboardItem) {
            // Without a social id, the link URL is used as the id.
            id = boxerItem.flipboardSocialId ?: boxerItem.linkURL
            title = boxerItem.title
            excerptText = boxerItem.text
            sourceURL = boxerItem.linkURL
            // Only the type "article" is renamed to "post"; every other type, null included,
            // passes through unchanged.
            type = if (boxerItem.type == "article") "post" else boxerItem.type
            authorDisplayName = boxerItem.author?.name
            authorImage = boxerItem.author?.imageURL
                    ?.let { Image(null, null, it) }
            image = toFlipboardImage(boxerItem.image)
            service = boxerItem.service ?: "flipboard"
            dateCreated = boxerItem.dateCreated
            sectionLinks = listOfNotNull(toFeedSectionLink(boxerItem.topic), toFeedSectionLink(boxerItem.publisher))
        }
        return flipboardItem
    }

    private fun toFlipboardImage(boxerImage: BoxerImage?): Image? {
        return boxerImage?.let {
            Image(null, null, boxerImage.url)
                    .apply {
                        // Only the URL and the original size are carried over; both dimensions go
                        // through toInt().
                        original_width = it.width.toInt()
                        original_height = it.height.toInt()
                    }
        } ?: return null
    }

    private fun toFeedSectionLink(publisher: Publisher?): FeedSectionLink? {
        val sectionLink = FeedSectionLink()
        // Returns null before the link is used when the publisher, its feed or its name is
        // missing; publisher links are also typed "topic" but get no topicTag.
        sectionLink.remoteid = publisher?.feed ?: return null
        sectionLink.title = publisher.name ?: return null
        sectionLink.type = "topic"
        return sectionLink
    }

    private fun toFeedSectionLink(topic: Topic?): FeedSectionLink? {
        val sectionLink = FeedSectionLink()
        sectionLink.remoteid = topic?.remoteId ?: return null
        sectionLink.title = topic.name ?: return null
        sectionLink.type = "topic"
        sectionLink.topicTag = topic.id
        return sectionLink
    }
}
