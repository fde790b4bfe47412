/*
 * Drives the phone home screen for user 1001, whose favorites come from a local server after first
 * launch is marked done. The open helper builds and themes a HomeCarouselActivity, settles, and
 * returns it. The launch router's started intent is opened with it. The test checks that the pages
 * follow the favorites and end in the board creator, and that the bottom navigation and back
 * switch the flipper. A second opening with a section id must start on that section's page.
 */
package flipboard.gui.board

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.LaunchActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.io.Favorites
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone home screen: the router opens the carousel, whose pages are the user's favorites on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeCarouselActivityTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .apply { markFirstLaunchDone() }
                .switchUser(UserSession("1001"))
        // The local favorites are cleared, so the pages can only come from the server's list for
        // user 1001.
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Every opening goes through the same steps: theme before setup so inflation finds the app
     * theme, then a 3 s settle so the favorites can arrive.
     */
    private fun open(intent: Intent): HomeCarouselActivity {
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent)
        controller.get().setTheme(R.style.AppTheme)
        controller.setup()
        AppHarness.settle(3000)
        return controller.get()
    }

    @Test
    fun theRouterOpensTheCarouselOnTheFavoritesAndAnIntentPicksThePage() {
        // LaunchActivity is given an AppCompat theme and a main-launcher intent.
        val router = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        router.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        // Only create() runs on the router; the intent it started is taken from the shadow and
        // opened as the home.
        val home = open(shadowOf(router.create().get()).nextStartedActivity)

        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)!!
        val adapter = pager.adapter as CarouselPagerAdapter
        // One page for each favorite, in the server's order, then the board creator.
        assertEquals(listOf("flipboard/topic%2Fnews", "flipboard/topic%2Ftechnology", "flipboard/magazine%2F777"),
                (0 until adapter.lastIndex).map { adapter.getSectionAt(it)?.remoteId })
        // A count of lastIndex + 1 means exactly one page follows the three favorites.
        assertEquals(adapter.lastIndex + 1, adapter.count)
        assertEquals(0, pager.currentItem)
        // On the last page the board creator is drawn: its mask clears and its search field shows.
        pager.setCurrentItem(adapter.lastIndex, false)
        // Idling lets the page-change work that clears the mask and shows the field run before the
        // visibilities are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.board_creator_mask)!!.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.board_creator_input)!!.visibility)
        // Goes back to the first page so the navigation checks start from it.
        pager.currentItem = 0

        // The bottom navigation switches the pages; back returns to the carousel.
        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)!!
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)!!
        // Tab 1 must switch the flipper and the model's page index to 1 together.
        tabs.getChildAt(1).performClick()
        assertEquals(1, flipper.displayedChild)
        assertEquals(1, home.model.getCurrentPageIndex())
        // onBackPressed is deprecated in the platform; it is still called here to test the back
        // step.
        @Suppress("DEPRECATION")
        home.onBackPressed()
        assertEquals(0, flipper.displayedChild)

        // The technology topic is the second favorite, so the pager must open on index 1.
        val onTechnology = open(HomeCarouselActivity.createIntent(home, "test", sectionIdToOpen = "flipboard/topic%2Ftechnology"))
        assertEquals(1, onTechnology.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)!!.currentItem)
    }
}
