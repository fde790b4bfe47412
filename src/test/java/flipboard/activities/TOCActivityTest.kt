/*
 * Tests TOCActivity for a user logged in at a test server. tearDown destroys the activity through
 * its controller, drains the main looper, logs out and unpoints the server, in that order. One
 * test matches the pages' sections to the user's sections and clicks a tile. The other adds a
 * page's worth of sections and sends a hand-built swipe from the right edge.
 */
package flipboard.activities

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.drawer.TocGridTile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication

/** The older tablet table of contents opens on the signed-in user's sections from the server; a tile opens its section. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TOCActivityTest {
    /**
     * Set by each test when it builds the activity; tearDown skips it while it is still null.
     */
    private var controller: ActivityController<TOCActivity>? = null

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        val manager = FlipboardManager.instance
        // blockingFirst() waits on the test thread for the login response, which loginUser then
        // applies; the callback ignores its three arguments.
        manager.loginUser(manager.apiClient.flapNetwork.login("alex", "alex-secret", false).blockingFirst()) { _, _, _ -> }
        AppHarness.settle()
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        // Main-looper work posted by the destroy runs here, before the logout.
        shadowOf(Looper.getMainLooper()).idle()
        FlipboardManager.instance.logout()
        AppHarness.unpointApp()
    }

    @Test
    fun opensOnTheUsersSectionsWhoseTilesOpenThem() {
        val titles = FlipboardManager.instance.user.sections.map { it.title }
        assertTrue(titles.toString(), titles.size >= 2)
        val toc = Robolectric.buildActivity(TOCActivity::class.java).also { controller = it }.setup().get()
        AppHarness.settle()

        // Flattening the pages must give the user's titles in the same order.
        assertEquals(titles, toc.tocView.pages.flatMap { it.sections }.map { it.title })
        // Each section is drawn as the tree's section tile, a topic's title with its "# ".
        val page = toc.tocView.pages.first()
        // Stops at a TocGridTile without looking inside it.
        fun tiles(v: View): List<TocGridTile> = if (v is TocGridTile) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { tiles(v.getChildAt(it)) } else emptyList()
        assertEquals(page.sections, tiles(page).map { it.section })
        val shown = AppHarness.visibleTexts(toc)
        // A topic titled News, for example, must show as "# News"; other sections show their bare
        // title.
        assertTrue(shown.toString(), shown.containsAll(page.sections.map { if (it.isTopic) "# ${it.title}" else it.title }))

        val section = page.sections.last()
        // The last tile stands for the last section, since the earlier check matched tiles to
        // sections in order.
        tiles(page).last().performClick()
        val opened = shadowOf(toc).nextStartedActivity
        assertEquals(SectionLinkHandler.SECTION_ACTIVITY, opened.component?.className)
        assertEquals(section.remoteId, opened.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
    }

    @Test
    fun aFastSwipeFromTheRightEdgeOpensTheContentDrawerPastTheFirstPageOnly() {
        // Adds SECTIONS_PER_PAGE more topic sections; the check below confirms that they yield at
        // least two pages.
        repeat(flipboard.gui.toc.TOCView.SECTIONS_PER_PAGE) { FlipboardManager.instance.user.sections.add(Section("flipboard/topic%2Fextra$it", "topic", "Extra $it", "flipboard", null, false)) }
        val toc = Robolectric.buildActivity(TOCActivity::class.java).also { controller = it }.setup().get()
        AppHarness.settle()
        assertTrue(toc.tocView.pages.size >= 2)
        val width = toc.contentContainer.width.toFloat()
        fun swipe() {
            // Down 5 px inside the right edge at 0 ms, moved to a quarter of the width by 100 ms,
            // up at 120 ms. On a 1000 px container that is 745 px leftward in 100 ms.
            toc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 100f, 0))
            toc.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, width * 0.25f, 100f, 0))
            toc.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, width * 0.25f, 100f, 0))
        }
        swipe()
        // On the first page the same swipe opens nothing.
        assertNull(shadowOf(toc).nextStartedActivity)

        toc.tocView.currentViewIndex = 1
        swipe()
        val drawer = shadowOf(toc).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, drawer.component?.className)
        assertEquals(GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, drawer.getIntExtra(GenericFragmentActivity.EXTRA_FRAGMENT_TYPE, 0))
    }
}
