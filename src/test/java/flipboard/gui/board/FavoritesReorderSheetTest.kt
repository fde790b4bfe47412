package flipboard.gui.board

import android.app.Application
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.boards.FavoritesReorderItemView
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.io.Favorites
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import touch.ItemTouchCallback

/**
 * The home's edit button opens the reorder sheet; a drag there moves the favorite, and the new order is kept on the server.
 * A board removed there leaves the server's favorites and the home's pages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesReorderSheetTest {
    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .apply { markFirstLaunchDone() }
        // Signed in: only an account makes boards.
        AppHarness.signIn("sam")
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() = AppHarness.signOut()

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

        // A board made on the home's board creator, then removed from the home in the sheet, leaves the server and the pages.
        ShadowDialog.getLatestDialog().dismiss()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)!!
        val pages = pager.adapter as CarouselPagerAdapter
        pager.setCurrentItem(pages.lastIndex, false)
        AppHarness.settle(2000)
        val creator = home.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)!!
        (0 until creator.childCount).map { creator.getChildAt(it) as TextView }.first { it.text.toString() == "Travel" }.performClick()
        AppHarness.settle(3000)
        assertTrue(server.favoritesOf("1001").toString(), server.favoritesOf("1001").last().startsWith("flipboard/board%2F"))
        home.findViewById<android.view.View>(R.id.home_carousel_header_edit_home)!!.performClick()
        AppHarness.settle(2000)
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)!!
        (rows.findViewHolderForAdapterPosition(4)!!.itemView as FavoritesReorderItemView).removeButton.performClick()
        // The user's board offers "Remove from Home" and "Delete"; the first asks to confirm.
        val menu = shadowOf(home.application).latestPopupWindow.contentView as ListView
        menu.performItemClick(null, (0 until menu.count).first { menu.adapter.getItem(it).toString() == "Remove from Home" }, 0)
        AppHarness.settle(1000)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle(3000)
        assertEquals(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fnews", "flipboard/magazine%2F777"), server.favoritesOf("1001"))
        assertEquals(server.favoritesOf("1001"), (0 until pages.lastIndex).map { pages.getSectionAt(it)?.remoteId })
    }
}
