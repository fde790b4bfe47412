/*
 * Tests a post card in the section screen against a local data server whose like state the test
 * can query and replace. The first test finds the drawn card for one news item and clicks its like
 * button twice. After each click it checks the server's record and the counts shown on the card.
 * It then checks that share opens a chooser and that comment opens the comments screen. Last, it
 * reloads the server with no items, so the next like is refused and undone on the card. The second
 * test signs a user in, hides one story and mutes one domain, and then checks which items the
 * built feed leaves out.
 */
package app.feed

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.data.models.ValidSectionLink
import commentary2.EmbeddedItem
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer

/** A post card's actions in the section screen: like and unlike on the server, share, comments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ItemActionsTest {
    /**
     * Kept as a field because the first test asks it whether an item is liked and reloads its data
     * partway through.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @Test
    fun aCardLikesAndUnlikesTheItemOnTheServerOffersItToShareAndOpensItsComments() {
        val link = ValidSectionLink("flipboard/topic%2Fnews", feedType = "topic", title = "News")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        // `setup()` runs the whole startup lifecycle, so the feed fetch has begun by the time
        // `settle()` is called.
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        val activity = controller.get()
        AppHarness.settle()
        val list = AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!
        // Only the children the list has laid out are searched. Each child before the match must
        // contain the generic title view, or `!!` fails.
        val card: View = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.package_item_generic_title)!!.text.toString() == "City council approves new river bridge" }
        val like = card.findViewById<TextView>(R.id.package_item_action_like)!!
        // The current user's uid is the key `server.isLiked` uses to look up likes.
        val uid = FlipboardManager.instance.currentUser.uid

        val footer = card.findViewById<TextView>(R.id.package_item_footer)!!
        // The count is the server's (one like in the item's activity), and after a like the one the server answers (not a local +1).
        // The footer line shows the counts fetched after the card was drawn, and follows the like as the button does.
        assertEquals("1", like.text.toString())
        assertEquals("1 like • 2 comments", footer.text.toString())
        // This click likes the item; the later click on the same button unlikes it.
        like.performClick()
        AppHarness.settle()
        assertTrue(server.isLiked(uid, "news-1"))
        assertTrue(like.isSelected)
        // 1 before the click, 2 after: the number shown is the server's answer, not a local +1.
        assertEquals("2", like.text.toString())
        assertEquals("2 likes • 2 comments", footer.text.toString())

        like.performClick()
        AppHarness.settle()
        assertFalse(server.isLiked(uid, "news-1"))
        // After the unlike the count goes back to the server's 1.
        assertEquals("1", like.text.toString())

        card.findViewById<View>(R.id.package_item_action_share)!!.performClick()
        AppHarness.settle()
        val shared = shadowOf(activity).nextStartedActivity
        // Share starts the system chooser rather than one chosen app.
        assertEquals(Intent.ACTION_CHOOSER, shared.action)

        card.findViewById<View>(R.id.package_item_action_comment)!!.performClick()
        AppHarness.settle()
        val comments = shadowOf(activity).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, comments.component?.className)
        // The display type travels as the enum's ordinal. The default of -1 makes a missing extra
        // fail the check.
        assertEquals(EmbeddedItem.COMMENTS.ordinal, comments.getIntExtra("extra_commentary_display_type", -1))
        // A like the server refuses (it no longer holds the item) is taken back on the card.
        server.load(Files.createTempDirectory("no-items").toFile().also { File(it, "items.json").writeText("[]") })
        // The server now holds no items, so it refuses this like; the two checks below expect the
        // button unselected and the count still 1.
        like.performClick()
        AppHarness.settle()
        assertFalse(like.isSelected)
        assertEquals("1", like.text.toString())
        // Closes the screen and runs its posted teardown work, so no open window is left for the
        // next test.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFeedBuiltAfterAStoryWasHiddenAndASourceMutedLeavesThemOut() {
        // The signed-in user's hidden sources and muted domains are what the feed filters by;
        // `finally` signs out even if an assertion fails.
        AppHarness.signIn("sam")
        try {
            // Only `sourceURL` is set on the item: it is built from the server's base URL to match
            // the article address of news-2.
            FlipboardManager.instance.currentUser.hideSourceOfItem(FeedItem().apply { sourceURL = "${server.baseUrl}/article/news-2" })
            FlipboardManager.instance.currentUser.muteSourceDomain("weatherdesk.example")
            val link = ValidSectionLink("flipboard/topic%2Fnews", feedType = "topic", title = "News")
            val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
            AppHarness.settle()
            // The adapter is cast to `FeedItemsAdapter` because `indexOfItem` is on that class,
            // not on the plain adapter.
            val adapter = AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!.adapter as FeedItemsAdapter
            // A negative index means the item is absent. The expected [true, false, false] keeps
            // news-1 and leaves out news-2 (its source was hidden) and news-3, which only the
            // muted domain can account for.
            assertEquals(listOf(true, false, false), listOf("news-1", "news-2", "news-3").map { adapter.indexOfItem(it) >= 0 })
        } finally {
            AppHarness.signOut()
        }
    }
}
