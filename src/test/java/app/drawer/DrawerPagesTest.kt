/*
 * Robolectric tests for two drawer views, with the app pointed at a fresh server in setUp and
 * unpointed in tearDown. They cover a TocGridTile built around a hand-made Section, and a
 * SocialNetworksFragment listing the current user's accounts. The tile tests read texts straight
 * from the tile's views, while the accounts test flattens the fragment's adapter into strings so
 * that one list comparison checks both order and content.
 */
package app.drawer

import android.view.View
import android.widget.TextView
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.robolectric.Robolectric
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** The drawer pages (issue 17): a section's tile in the table-of-contents grid, the connected services page. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DrawerPagesTest {
    @Before
    fun setUp() = AppHarness.pointAppAt(AppHarness.startServer())

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Builds a detached tile on the application context, with the placeholder assigned before the
     * section; the texts can be read without attaching it, while the picture test attaches it
     * first.
     */
    private fun tile(section: Section) = TocGridTile(RuntimeEnvironment.getApplication()).apply {
        placeholderResId = R.drawable.ic_personalize
        this.section = section
    }

    /**
     * Yields null for a view that is not VISIBLE, so a hidden title or subtitle fails the equality
     * checks; the !! fails at once if the id is missing from the tile's layout.
     */
    private fun TocGridTile.text(id: Int) = findViewById<TextView>(id)!!.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun aTileShowsItsTopicAndTheAttributionOfItsLeadItem() {
        val topic = Section("flipboard/topic%2Fnews", "topic", "News", null, null, false).apply {
            items = listOf(FeedItem().apply { id = "n1"; title = "Bridge opens"; authorDisplayName = "City Desk" })
        }
        val news = tile(topic)
        // A topic section's title is shown with a "# " prefix.
        assertEquals("# News", news.text(R.id.toc_grid_tile_title))
        // The subtitle comes from the lead item's authorDisplayName, not from the section.
        assertEquals("City Desk", news.text(R.id.toc_grid_tile_subtitle))
    }

    @Test
    fun anAttachedTileRequestsThePictureOfItsLeadItem() {
        // This test's own server gives the image URL a base that answers and gives a request log
        // to check afterwards.
        val server = AppHarness.startServer()
        val topic = Section("flipboard/topic%2Fnews", "topic", "News", "flipboard", null, false).apply {
            items = listOf(FeedItem().apply { id = "n1"; title = "Bridge opens"; image = Image().apply { mediumURL = "${server.baseUrl}/image/news-1.png" } })
        }
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        // Set as the activity's content with a fixed 300 by 300 size, the tile is attached to a
        // window with a nonzero size, which the detached tile from tile() lacks.
        activity.setContentView(tile(topic), android.view.ViewGroup.LayoutParams(300, 300))
        // The picture is fetched asynchronously, so the test settles before reading the log; the
        // log's text serves as the failure message.
        AppHarness.settle(1000)
        assertTrue(server.requestLog.toString(), "GET /image/news-1.png" in server.requestLog)
    }

    @Test
    fun theAccountsPageListsTheConnectedServicesAndThoseLeftToAddFromTheServer() {
        val user = FlipboardManager.instance.currentUser
        // The key joins service and userid with a colon; the account is added before the fragment
        // exists, so the page sees it on its first load.
        user.accounts["tumblr:u9"] = Account(user, UserService().apply { service = "tumblr"; userid = "u9"; name = "Tess Tumblr" })
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        val page = SocialNetworksFragment.newInstance(false)
        // commitNow attaches the fragment immediately, so its adapter exists when settle lets the
        // list of services arrive.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        AppHarness.settle()

        // Headers become "# title", and services become "id (description)" or just the id when
        // there is no description, so the expected list states both the sections and their order.
        val rows = (0 until page.adapter.count).map { page.adapter.getItem(it) }.map {
            when (it) {
                is ContentDrawerListItemHeader -> "# " + it.title
                is ConfigService -> it.id + (it.description?.let { d -> " ($d)" } ?: "")
                else -> it.toString()
            }
        }
        // Google Reader is offered only to those who have it connected.
        assertEquals(listOf("# Connected accounts", "tumblr (Tess Tumblr)", "# Add an account", "twitter"), rows)
    }
}
