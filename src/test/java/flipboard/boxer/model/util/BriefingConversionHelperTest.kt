/*
 * Checks how BriefingConversionHelper turns a briefing BoxerItem into a feed item. Each test
 * builds an item through the item helper, fills the fields the conversion reads, converts it once
 * and asserts on the result. The first test covers an article with a topic, a publisher and an
 * image. The second covers another type with a social id and a service set, and with a topic and a
 * publisher that lack what a section link needs. Together they fix the type mapping, the id and
 * service fallbacks, the order and filtering of section links, and the copying of the image.
 */
package flipboard.boxer.model.util

import android.app.Application
import flipboard.boxer.model.BoxerItem
import flipboard.boxer.model.Publisher
import flipboard.boxer.model.Topic
import flipboard.model.BoxerImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BriefingConversionHelperTest {

    /**
     * Every other field of the item keeps its default, so each test sets only what it checks; the
     * suppression silences deprecation warnings from this construction.
     */
    @Suppress("DEPRECATION")
    private fun item(type: String?) = BoxerItem().apply { this.type = type }

    @Test
    fun articleBecomesAPostWithTopicLinkBeforePublisherLink() {
        // "article" is the one type here that the conversion renames, to "post", as the first
        // assertion shows.
        val boxerItem = item("article").apply {
            linkURL = "https://example.com/a"
            title = "A title"
            text = "short"
            dateCreated = 1500L
            topic = Topic().apply { id = "tech"; name = "Technology"; remoteId = "flipboard/topic%2Ftech" }
            publisher = Publisher().apply { name = "Daily"; feed = "flipboard/feed%2Fdaily" }
            image = BoxerImage().apply { url = "https://example.com/i.jpg"; width = 640; height = 480 }
        }

        val feedItem = BriefingConversionHelper.convertBriefingItemToFlipboardItem(boxerItem)

        assertEquals("post", feedItem.type)
        // No social id: the link URL is the id; no service: "flipboard".
        assertEquals("https://example.com/a", feedItem.id)
        assertEquals("flipboard", feedItem.service)
        // Order matters: the topic's remoteId comes first and the publisher's feed second, so
        // swapping the two links fails this assertion.
        assertEquals(listOf("flipboard/topic%2Ftech", "flipboard/feed%2Fdaily"), feedItem.sectionLinks!!.map { it.remoteid })
        // The topic link's tag is the topic id "tech", not its name "Technology".
        assertEquals("tech", feedItem.sectionLinks!![0].topicTag)
        // The image width of 640 reaches the feed item as original_width.
        assertEquals(640, feedItem.image!!.original_width)
    }

    @Test
    fun otherTypesPassAndIncompleteLinksAreLeftOut() {
        // "video" keeps its type through the conversion, unlike "article".
        val boxerItem = item("video").apply {
            flipboardSocialId = "sid-1"
            linkURL = "https://example.com/v"
            service = "youtube"
            // A topic without a name and a publisher without a feed give no links.
            topic = Topic().apply { remoteId = "flipboard/topic%2Fx" }
            publisher = Publisher().apply { name = "No feed" }
        }

        val feedItem = BriefingConversionHelper.convertBriefingItemToFlipboardItem(boxerItem)

        assertEquals("video", feedItem.type)
        // With a social id set, it is used as the id in place of the link URL.
        assertEquals("sid-1", feedItem.id)
        assertEquals("youtube", feedItem.service)
        // When no link qualifies, sectionLinks is an empty list rather than null, so the !! here
        // holds.
        assertEquals(0, feedItem.sectionLinks!!.size)
        // No image was set on the item, so the feed item has none.
        assertNull(feedItem.image)
    }
}
