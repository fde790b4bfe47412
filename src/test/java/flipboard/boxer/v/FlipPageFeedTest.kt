/*
 * Runs the real feed activity against a replacement server and checks that the briefing's items
 * appear as flip pages and that tapping one opens the detail screen on that item. setUp starts a
 * server, points the app at it, drops any OAuth token and resets topics. Every activity the test
 * builds goes into controllers, so tearDown can take them down in reverse order, settle, unpoint
 * the app, and null the singleton fields of FeedManager and ReadStateManager so that the next test
 * builds fresh ones. itemViews walks a view tree depth first to collect ItemViews.
 */
package flipboard.boxer.v

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import flipboard.boxer.AppHarness
import flipboard.boxer.settings.FeedManager
import flipboard.boxer.settings.ReadStateManager
import flipboard.boxer.settings.TopicManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The flip-page feed (issue 19): the briefing's items from the server as flip pages, one opened in the article screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class FlipPageFeedTest {
    private lateinit var server: ReplacementServer
    /**
     * Kept in creation order; tearDown reverses it, so the detail screen goes down before the feed
     * beneath it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // a token of an earlier test's server is unknown to this one
        flipboard.boxer.network.OAuthManager.getInstance().flushToken()
        TopicManager.getInstance().reset()
    }

    @After
    fun tearDown() {
        // pause, stop and destroy follow the order in which an activity leaves its lifecycle.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        // Settles once more so that work the destroyed screens queued finishes before the server
        // is unpointed.
        AppHarness.settle(300)
        AppHarness.unpointApp()
        listOf(FeedManager::class.java, ReadStateManager::class.java).forEach {
            // The instance field is static, so set on a null receiver clears it, and the next
            // getInstance call builds a fresh manager.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Depth first: a view that is itself an ItemView comes before any inside it, and a leaf that
     * is not one adds nothing. For example, a FrameLayout holding two ItemViews yields both of
     * them, in child order.
     */
    private fun itemViews(view: View): List<ItemView> = listOfNotNull(view as? ItemView) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { itemViews(g.getChildAt(it)) } }.orEmpty())

    @Test
    fun theBriefingShowsAsFlipPagesAndAnItemOpensInTheArticleScreen() {
        val feed = Robolectric.buildActivity(VFeedActivity::class.java).also { controllers += it }.setup().get()
        // The long settle gives the server fetch and the flip pages time to finish before the
        // adapter is read.
        AppHarness.settle(3000)
        val pages = (feed.flipView.flipAdapter as FeedAdapter).pages
        assertTrue(pages.isNotEmpty())
        // A fresh install opens on the first page, not on the over-flip page where the empty start left it.
        assertEquals(0, feed.flipView.getCurrentPageIndex())
        // Every page must hold one to three items, so an empty page or a page with a fourth item
        // fails.
        assertTrue(pages.all { it.items.size in 1..3 })
        val texts = AppHarness.visibleTexts(feed)
        // The visible texts go into the message, so a failure shows what was actually on screen.
        assertTrue(texts.toString(), texts.contains(pages[0].items[0].title))

        val first = itemViews(feed.flipView).first { it.title.text == pages[0].items[0].title }
        first.performClick()
        // Robolectric records the started activity instead of launching it, so the intent the tap
        // sent is read here.
        val started = shadowOf(feed).nextStartedActivity
        assertEquals(VDetailActivity::class.java.name, started.component!!.className)
        // The tap marks the item read before the detail screen has even been built.
        assertTrue(ReadStateManager.getInstance().isRead(pages[0].items[0]))

        // The detail screen is built from the recorded intent, so it receives exactly the extras
        // the tap sent.
        val detail = Robolectric.buildActivity(VDetailActivity::class.java, started).also { controllers += it }.setup().get()
        assertEquals(pages[0].items[0].linkURL, detail.item.linkURL)
        assertEquals(pages[0].items[0].linkURL, detail.sourceUrl)
    }
}
