package flipboard.gui.board

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.core.R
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import touch.ItemTouchCallback

/** The home's edit button opens the reorder sheet; a drag there moves the favorite, and the new order is kept on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesReorderSheetTest {
    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .apply { markFirstLaunchDone() }
                .switchUser(UserSession("1001"))
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun aDragInTheSheetMovesTheFavoriteAndTheServerKeepsTheOrder() {
        val intent = HomeCarouselActivity.createIntent(ApplicationProvider.getApplicationContext(), "test")
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent)
        controller.get().setTheme(R.style.AppTheme)
        val home = controller.setup().get()
        AppHarness.settle(2000)

        home.findViewById<android.view.View>(R.id.home_carousel_header_edit_home)!!.performClick()
        AppHarness.settle(2000)
        val recycler = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)!!
        // Rows: cover stories, then the favorites in the server's order.
        assertEquals(4, recycler.adapter!!.itemCount)

        // Drag news (row 1) down over technology (row 2) and drop it there.
        val adapter = recycler.adapter as ItemTouchCallback.Adapter
        val news = recycler.findViewHolderForAdapterPosition(1)!!
        val technology = recycler.findViewHolderForAdapterPosition(2)!!
        adapter.onItemMove(news, technology)
        adapter.onDragFinished(1, news, 2, technology)
        AppHarness.settle(2000)

        assertEquals(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fnews", "flipboard/magazine%2F777"), server.favoritesOf("1001"))
    }
}
