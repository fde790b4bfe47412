/*
 * Runs the older briefing clients against the replacement server: FeedManager's briefing feed and
 * PublisherManager's publisher feed, each fetched, kept and reported to an observer, plus
 * ReadStateManager's read state for a fetched item. Each test starts the server and writes the URL
 * settings before the lazy Application exists, and flushes any earlier OAuth token. Because the
 * fetches answer on other threads, each test settles for 3 s before checking what its observer
 * captured.
 */
package flipboard.boxer

import flipboard.boxer.model.FeedResponse
import flipboard.boxer.model.PublisherResponse
import flipboard.boxer.model.SportsResponse
import flipboard.boxer.settings.FeedManager
import flipboard.boxer.settings.PublisherManager
import flipboard.boxer.settings.ReadStateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/**
 * The older briefing clients (issue 18): the briefing feed and a publisher's feed fetched from the replacement
 * server and kept, and the read state of their items.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OlderClientsTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // a token of an earlier test's server session would be refused here
        flipboard.boxer.network.OAuthManager.getInstance().flushToken()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun theBriefingFeedArrivesInTopicOrderAndIsKept() {
        val manager = FeedManager.getInstance()
        var updated: FeedResponse? = null
        var finished: Boolean? = null
        manager.addObserver(object : FeedManager.FeedObserver {
            override fun onFetchStarted() {}
            override fun onFeedUpdated(result: FeedResponse, sportsResult: SportsResponse?) { updated = result }
            override fun onFetchFinished(success: Boolean) { finished = success }
        })
        assertTrue(manager.requestUpdate(true))
        AppHarness.settle(3000)
        // the default topics that hold articles on the server (entertainment has none), in the briefing's order
        assertTrue("" + finished + server.requestLog, finished == true)
        // entertainment is among the default topics but has no articles, so it is absent and the
        // other four keep the briefing's order.
        assertEquals(listOf("news", "technology", "business", "sports"), updated!!.feed.map { it.topic.id })
        assertEquals("City council approves new river bridge", updated!!.feed[0].items[0].title)
        assertNotNull(manager.validFeed)
        // Right after a successful fetch, the kept feed counts as fresh.
        assertFalse(manager.shouldRefreshFeed())
    }

    @Test
    fun aPublishersFeedIsFetchedKeptAndItsItemsMarkedRead() {
        // The slash inside the publisher id is percent-encoded as %2F, so it stays part of one
        // feed id.
        val feed = "flipboard/publisher%2Flocalpost.example"
        val manager = PublisherManager.getInstance()
        var got: PublisherResponse? = null
        manager.addObserver(object : PublisherManager.PublisherObserver {
            override fun onUpdateStarted(publisherFeed: String) {}
            override fun onUpdateSucceeded(publisherFeed: String, result: PublisherResponse) { got = result }
            override fun onUpdateFinished(publisherFeed: String, success: Boolean) {}
        })
        manager.requestUpdate(feed, true)
        AppHarness.settle(3000)
        // Proves the fetch reached the server's publisher endpoint and did not come from a cache.
        assertTrue(server.requestLog.toString(), server.requestLog.any { it == "GET /briefing/publisher" })
        assertEquals(3, got!!.items.size)
        // The kept response must have the same titles, in the same order, as the one delivered to
        // the observer.
        assertEquals(got!!.items.map { it.title }, manager.getCachedResponse(feed).items.map { it.title })
        assertFalse(manager.isUpdateDue(feed))

        val item = got!!.items[0]
        // A freshly fetched item starts as NEW; after markRead it reads back as READ.
        assertEquals(ReadStateManager.ItemState.NEW, ReadStateManager.getItemState(item))
        ReadStateManager.getInstance().markRead(item)
        assertEquals(ReadStateManager.ItemState.READ, ReadStateManager.getItemState(item))
    }
}
