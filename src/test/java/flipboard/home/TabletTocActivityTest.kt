/*
 * Builds a user with two added sections on a small tablet screen, lets the launch activity route,
 * and starts the activity it asks for. The test compares the grid's tiles against the user's
 * sections without cover stories, in order. It then checks that clicking a tile and starting the
 * router with a section id both ask for the section activity with that id.
 */
package flipboard.home

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.drawer.TocGridTile
import flipboard.activities.LaunchActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a tablet the router opens the table of contents: a tile for each of the user's sections, which opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "sw600dp")
class TabletTocActivityTest {

    @After
    fun tearDown() {
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    @Test
    fun theRouterOpensTheContentsWhoseTilesOpenTheirSections() {
        // The server, the manager, the user and its sections are all set up before the router is
        // created, because it routes on that state.
        AppHarness.pointAppAt(AppHarness.startServer())
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.markFirstLaunchDone()
        manager.switchUser(UserSession("1001"))
        manager.currentUser.sections.apply {
            add(Section("flipboard/topic%2Fnews", "topic", "News", "flipboard", null, false))
            add(Section("flipboard/magazine%2F777", "magazine", "Weekend Reads", "flipboard", null, false))
        }
        val router = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        // The theme is set before create, since AppCompat views need an AppCompat theme to
        // inflate.
        router.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        // Only create runs; the intent the router started is taken from its shadow and launched by
        // the harness.
        val toc = AppHarness.start(shadowOf(router.create().get()).nextStartedActivity)
        AppHarness.settle(1000)

        val grid = toc.findViewById<RecyclerView>(R.id.toc_recyclerview)!!
        // Every child of the grid must be a TocGridTile, or the cast fails.
        val tiles = (0 until grid.childCount).map { grid.getChildAt(it) as TocGridTile }
        // The expected titles are the user's sections without cover stories, in list order, so the
        // tiles must follow that same order.
        val shown = manager.currentUser.sections.filterNot { it.isCoverStories }.map { it.title }
        assertEquals(shown, tiles.map { it.section?.title })

        tiles.first { it.section?.title == "Weekend Reads" }.performClick()
        // Clicking starts no real activity here; the shadow records the intent, and it is checked
        // for its class and its section id.
        val opened = shadowOf(toc).nextStartedActivity
        assertEquals(SectionLinkHandler.SECTION_ACTIVITY, opened.component?.className)
        assertEquals("flipboard/magazine%2F777", opened.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))

        // Asked for a section (as the router's callers do), the contents open it.
        val asked = AppHarness.start(LaunchActivity.createIntent(toc, "test", sectionIdToOpen = "flipboard/topic%2Fnews"))
        // The section is asked for by id, and the started intent must carry that same id.
        assertEquals("flipboard/topic%2Fnews", shadowOf(asked).nextStartedActivity.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
    }
}
