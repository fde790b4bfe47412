/*
 * Runs plain model objects, some parsed from JSON by Gson, through their rules without a server.
 * It checks image size choice, a parsed item's type flags, links and originals, like counts with
 * their observer, the conversions to valid models, and mutes carried into a pending user state.
 */
package flipboard.model

import android.app.Application
import com.google.gson.Gson
import items.FeedItemWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelRulesTest {

    @Test
    fun imageBestFitTakesTheSmallestSizeCoveringTheLongerSide() {
        val image = Image("s", "m", "l").apply { xlargeURL = "xl" }
        // Each pair is width then height, and the URL grows with the larger side on either axis:
        // 200 gives s, 600 gives m, 1280 gives l, and 2000 beside a height of 100 gives xl.
        assertEquals("s", image.getBestFitUrl(100, 200))
        assertEquals("m", image.getBestFitUrl(600, 300))
        assertEquals("l", image.getBestFitUrl(1000, 1280))
        assertEquals("xl", image.getBestFitUrl(2000, 100))
        // a missing size is skipped for the next larger one
        assertEquals("l", Image(null, null, "l").getBestFitUrl(100, 100))
        assertEquals("xl", image.largestAvailableUrl)
    }

    @Test
    fun feedItemParsedFromJsonAnswersItsTypeAndLinks() {
        val item = Gson().fromJson(
            """{"id":"1","type":"group","private":true,"title":"<b>Big</b> &amp; news ",
               "items":[{"id":"2","type":"post","refersTo":{"id":"3","type":"post","image":{"mediumURL":"m"}}}],
               "sectionLinks":[{"type":"topic","remoteid":"t"},{"type":"author","remoteid":"a"}]}""",
            FeedItem::class.java
        )
        assertTrue(item.isGroup && !item.isPost && item._private)
        // The tags are removed, the entity is decoded and the trailing space is trimmed.
        assertEquals("Big & news", item.strippedTitle)
        // Both links come from the one sectionLinks list and are told apart by type.
        assertEquals("a", item.authorSectionLink.remoteid)
        assertEquals("t", item.topicSectionLink.remoteid)
        val primary = item.primaryItem
        assertEquals("2", primary.id)
        // The primary item is the group's first child; findOriginal follows its refersTo to item
        // 3, the same object, as the assertSame below shows.
        assertEquals("3", primary.findOriginal().id)
        assertEquals("m", primary.availableImage.mediumURL)
        assertSame(primary.refersTo, primary.findOriginal())

        var heard = 0
        item.addObserver(object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) { heard++ }
        })
        // The second like changes nothing: the count stays at 1, and the observer hears only real
        // changes, so 2 after the unlike.
        item.setLiked(true)
        item.setLiked(true)
        assertEquals(1, item.commentary.likeCount())
        item.setLiked(false)
        assertEquals(0, item.commentary.likeCount())
        assertEquals(2, heard)
    }

    @Test
    fun conversionsToValidModelsNeedAnIdOrUrl() {
        // An empty link or image converts to null.
        assertNull(FeedSectionLink().toValidSectionLink())
        assertNull(Image().toValidImage())
        val link = FeedSectionLink().apply { remoteid = "r"; title = "T"; image = Image("s", "m") }.toValidSectionLink()!!
        assertEquals("r", link.remoteId)
        // The image has only small and medium URLs, so a 300 by 300 request and the cache key both
        // give the medium one.
        assertEquals("m", link.image!!.buildUrl(300, 300))
        assertEquals("m", link.image!!.cacheKey)

        val bare = FeedItem().apply { id = "1"; type = "post"; service = null }
        // With a null service the plain conversion gives null; passing false gives a valid item
        // whose service is flipboard and which keeps the same legacy item.
        assertNull(bare.toValidItem())
        val valid = bare.toValidItem(false)!!
        assertEquals("post", valid.itemType)
        assertEquals("flipboard", valid.service)
        assertSame(bare, valid.legacyItem)
        // Without an id the conversion gives null even with a title, and a title with spaces is
        // trimmed.
        assertNull(FeedItem().apply { type = "post"; title = "t" }.toValidItem())
        assertEquals("t", FeedItem().apply { id = "2"; type = "post"; title = " t " }.toValidItem()!!.title)

        val sectionItem = FeedItem().apply { id = "3"; type = "section" }
        // A section item needs its section before it converts; with one it becomes a wrapper that
        // takes its type, title and id from that section.
        assertNull(sectionItem.toValidItem(false))
        sectionItem.section = FeedSection().apply { remoteid = "flipboard/topic%2Fnews"; feedType = "topic"; title = "News" }
        val wrapper = sectionItem.toValidItem() as FeedItemWrapper<FeedItem>
        assertEquals("topic", wrapper.type)
        assertEquals("News", wrapper.title)
        assertEquals("flipboard/topic%2Fnews", wrapper.getSectionId())
    }

    @Test
    fun userStateMutesOnceAndPendingStateKeepsAllButSections() {
        val state = UserState(7, null)
        val author = UserState.MutedAuthor().apply { authorID = "42"; serviceName = "flipboard" }
        // Muting returns true only for a new author: a second author with the same id and service
        // returns false, and a hidden URL added twice returns false the second time.
        assertTrue(state.muteAuthors(listOf(author)))
        assertTrue(!state.muteAuthors(listOf(UserState.MutedAuthor().apply { authorID = "42"; serviceName = "flipboard" })))
        assertTrue(state.addHiddenURL("http://a") && !state.addHiddenURL("http://a"))
        state.addSection(TocSection().apply { remoteid = "s" })
        state.state.revision = 5

        // The pending state takes the revision, mutes and hidden URLs from the state it is given,
        // but not its sections, and unmuting there leaves the original still muted.
        val pending = UserState(7, state)
        assertEquals(5, pending.revision)
        assertTrue(pending.isAuthorMuted(author) && pending.isHiddenURL("http://a"))
        assertTrue(pending.state.data.tocSections.isEmpty())
        assertTrue(pending.unmuteAuthors(listOf(author)) && !pending.isAuthorMuted(author))
        assertTrue(state.isAuthorMuted(author))
    }
}
