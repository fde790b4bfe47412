/*
 * Tests that the phone section screen loads a feed from the server in pages, ends it with a
 * closing row, refreshes it, and handles empty and failing feeds. Each test points the app at a
 * server of its own, and `open` records every controller in `opened` so `tearDown` can destroy
 * them. `rowTexts` creates and binds a holder for each adapter position and reads one view id, so
 * rows outside the drawn window count too. `tearDown` then points the app back at a server with
 * the default data.
 */
package app.feed

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import replacementserver.ReplacementServer
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The phone section screen shows the server's feed through the first commit's feed list, page by page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionFeedViewTest {

    @Before
    fun setUp() {
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    /** The screens a test opened; they close with it, so no half-laid-out window is left for a later test's theme change. */
    private val opened = mutableListOf<ActivityController<SectionActivity>>()

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        // Tests point the app at enlarged or stopped servers; this restores a server with the
        // default data afterwards.
        AppHarness.pointAppAt(AppHarness.startServer())
    }

    private fun open(remoteId: String, title: String): Pair<SectionActivity, RecyclerView> {
        val link = ValidSectionLink(remoteId, feedType = "topic", title = title)
        val intent: Intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        // The controller is recorded before the feed settles, so `tearDown` closes it even if a
        // later step fails.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { opened += it }.get()
        AppHarness.settle()
        return activity to AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!
    }

    /** The texts of the rows, each drawn by the list's adapter. */
    private fun rowTexts(list: RecyclerView, id: Int): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Rows without a view of that id are dropped, so one call counts only the rows of one card
        // kind.
        return (0 until adapter.itemCount).mapNotNull { position ->
            val holder = adapter.createViewHolder(FrameLayout(list.context), adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(id)?.text?.toString()
        }
    }

    @Test
    fun theListShowsTheItemsLoadsTheNextPageAtTheEndAndRefreshes() {
        // The news section holds 27 items: the first fetch brings 20, the end of the list the other 7.
        val data = Files.createTempDirectory("feed").toFile()
        // Each entry of the data folder is copied over by name, so the test can change
        // `items.json` without touching the shared data.
        AppHarness.dataDir().listFiles()!!.forEach { it.copyRecursively(File(data, it.name)) }
        val items = File(data, "items.json")
        // 24 items are appended to the news section's existing items to make the 27, which the
        // server then splits into 20 on the first fetch and 7 on the next. `items.json` must end
        // in `]` after trimming, since that bracket is stripped and added back.
        items.writeText(items.readText().trimEnd().removeSuffix("]") + (1..24).joinToString("") {
            ",\n{\"id\": \"more-$it\", \"section\": \"flipboard/topic%2Fnews\", \"title\": \"More news $it\", \"sourceURL\": \"\${server}/article/more-$it\"}"
        } + "\n]")
        val server = AppHarness.startServer(data)
        AppHarness.pointAppAt(server)
        val (activity, list) = open("flipboard/topic%2Fnews", "News")

        val titles = rowTexts(list, R.id.package_item_generic_title)
        assertTrue(titles.toString(), titles.containsAll(listOf("City council approves new river bridge", "Rail strike called off after late-night talks")))
        // Only the first page of 20 is in the adapter at this point.
        assertEquals(20, titles.size)

        // Reaching the end of the list fetches the next page; the last one closes with the end card.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppHarness.settle()
        // 20 + 7 = 27 after the second page arrives.
        assertEquals(27, rowTexts(list, R.id.package_item_generic_title).size)
        assertEquals(listOf(activity.getString(R.string.end_of_feed_message)), rowTexts(list, R.id.feed_end_of_feed_message))

        // Pulling to refresh asks the server for the feed again; with nothing new the list stays as it is.
        fun feedRequests() = server.requestLog.count { "/v1/users/updateFeed/" in it }
        val before = feedRequests()
        // Walks up the list's parents to the nearest `SwipeRefreshLayout`; `first` throws if there
        // is none.
        val refresh = generateSequence(list.parent) { it.parent }.filterIsInstance<SwipeRefreshLayout>().first()
        // `SwipeRefreshLayout` offers no public way to fire its listener, so the private field is
        // read and `onRefresh` is called as a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppHarness.settle()
        // The check only needs at least one new feed request after the refresh, not an exact
        // count.
        assertTrue(feedRequests() > before)
        assertEquals(27, rowTexts(list, R.id.package_item_generic_title).size)
        data.deleteRecursively()
    }

    @Test
    fun anEmptyFeedClosesWithItsNoItemsText() {
        AppHarness.pointAppAt(AppHarness.startServer())
        val (activity, list) = open("flipboard/topic%2Fnothing", "Nothing")
        assertEquals(listOf(activity.getString(R.string.section_no_items)), rowTexts(list, R.id.feed_end_of_feed_message))
    }

    @Test
    fun aFailingFeedSaysItCouldNotBeLoaded() {
        // A server that no longer answers: the feed's fetch fails.
        val gone = ReplacementServer.start(AppHarness.dataDir()).also { it.stop() }
        AppHarness.pointAppAt(gone)
        val (activity, list) = open("flipboard/topic%2Fnews", "News")
        assertEquals(activity.getString(R.string.section_load_failed), ShadowToast.getTextOfLatestToast())
        // After a failed load the adapter holds no rows at all, not even the end-of-feed row.
        assertEquals(0, list.adapter!!.itemCount)
        val refresh = generateSequence(list.parent) { it.parent }.filterIsInstance<SwipeRefreshLayout>().first()
        // The refresh indicator must be cleared after the failure so it does not spin forever.
        assertTrue(!refresh.isRefreshing)
    }
}
