/*
 * Signs in user 1001 on a local server and clears the local favorites. It then shows a
 * BoardCreator as the content of a themed activity and reads the topic rows it lists. It checks
 * that the list offers topics that are not favorites, leaves out a favorite, ends with "Find more
 * topics", and hands a tapped topic to the callback. Last, it types a query and checks that the
 * list switches to the server's search results.
 */
package flipboard.gui.board

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.io.Favorites
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The board creator lists the server's topics that are not yet the user's favorites, and reports the pick to its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardCreatorTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .switchUser(UserSession("1001"))
        // Favorites.clearFavorites() runs after the user switch, so it applies to user 1001.
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun listsTheTopicsThatAreNotFavoritesAndReportsThePick() {
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val activity = controller.get()
        var picked: TopicInfo? = null
        // The lambda is the pick callback; it stores the chosen topic so the test can check its
        // remote id.
        val creator = BoardCreator(activity) { picked = it }
        activity.setContentView(creator.contentView)
        // A fixed 3 s settle gives the server's topics and favorites time to load before the rows
        // are read.
        AppHarness.settle(3000)

        val list = activity.findViewById<BoardsRecyclerView>(R.id.board_creator_boards_list)!!
        // Only child views that exist are counted, and each one is cast to TextView, so any other
        // row type throws here.
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        val titles = rows.map { it.text.toString() }
        assertTrue(titles.toString(), "Science" in titles && "Travel" in titles)
        assertFalse("a favorite is not offered again: $titles", "News" in titles)
        // The row that ends the list is the "Find more topics" entry, after the topics.
        assertEquals("Find more topics", titles.last())

        // Clicking the row must call the callback synchronously, since picked is read with no
        // settle.
        rows.first { it.text.toString() == "Science" }.performClick()
        assertEquals("flipboard/topic%2Fscience", picked?.remoteid)

        // A search lists the topics the server finds for the query.
        activity.findViewById<android.widget.EditText>(R.id.board_creator_input)!!.setText("trav")
        AppHarness.settle(2000)
        // mapNotNull with a safe cast skips rows that are not TextViews, so the search results may
        // hold other row types.
        val found = (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? TextView)?.text?.toString() }
        // "trav" must keep Travel and drop Science, which proves the list was replaced, not added
        // to.
        assertTrue(found.toString(), "Travel" in found && "Science" !in found)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
