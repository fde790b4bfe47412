/*
 * Fills the view-history Room database with posts at chosen view times, then opens the history
 * screen and reads the titles of the rows its list lays out. rows settles the looper, finds the
 * first RecyclerView under the window in level order, gives it a fixed size and reads each child's
 * title. The test checks the order, a search, back out of the search, and clearing after the
 * dialog is confirmed, on screen and then in the database. Each test points the app at a fresh
 * server and unpoints it afterwards.
 */
package flipboard.history

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.FeedItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The reading history (issue 12's job, with issue 17): its screen lists newest first, searches, and clears on confirmation. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ViewHistoryTest {
    @Before
    fun setUp() = AppHarness.pointAppAt(AppHarness.startServer())

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Builds the entity from a minimal post and replaces its view time with the given value; the
     * !! fails if fromFeedItem returns null for it.
     */
    private fun read(id: String, title: String, at: Long) = ViewHistoryEntity.fromFeedItem(FeedItem().apply {
        this.id = id; type = FeedItem.TYPE_POST; this.title = title; sourceURL = "https://news.example/$id"; sourceDomain = "news.example"
    })!!.copy(timeViewedSeconds = at)

    private fun rows(screen: View): List<String> {
        AppHarness.settle()
        // Each element of the sequence is one level of the view tree, and the walk stops at the
        // first level with no children. first throws if no RecyclerView is found.
        val list = generateSequence(listOf(screen)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<RecyclerView>().first()
        // A list is only given child views once it is measured and laid out, and only the rows
        // that fit in 1920 pixels are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Every row must contain the tiny title view; the !! fails otherwise.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.generic_item_tiny_title)!!.text.toString() }
    }

    @Test
    fun theHistoryScreenListsNewestFirstSearchesAndClearsOnConfirmation() {
        val database = ViewHistoryDatabase.getInstance()
        val dao = database.viewHistoryDao()
        // Room clears off the main thread; what other tests of this JVM read is dropped first.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        runBlocking {
            dao.insertEntry(read("h1", "Comet returns", 1_000))
            dao.insertEntry(read("h2", "Harbour reopens", 3_000))
            dao.insertEntry(read("h3", "Comet tail seen", 2_000))
            // Reading an item again moves it up.
            dao.insertEntry(read("h1", "Comet returns", 4_000))
        }
        val screen = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), ViewHistoryActivity::class.java))
        val root = screen.window.decorView
        // The view times are h1 4000 (read again), h2 3000 and h3 2000, so the order from newest
        // is h1, h2, h3.
        assertEquals(listOf("Comet returns", "Harbour reopens", "Comet tail seen"), rows(root))

        screen.findViewById<View>(R.id.view_history_action_bar_search_button)!!.performClick()
        screen.findViewById<EditText>(R.id.view_history_action_bar_search_edit_text)!!.setText("comet")
        AppHarness.settle(2000)
        // The lower-case query matches both titles that begin with Comet, so matching here ignores
        // case.
        assertEquals(listOf("Comet returns", "Comet tail seen"), rows(root))

        // Back closes the search: the whole history again.
        screen.onBackPressed()
        AppHarness.settle(2000)
        assertEquals(3, rows(root).size)
        // The click only opens the dialog; the history is cleared once its positive button is
        // pressed.
        screen.findViewById<View>(R.id.view_history_action_bar_clear_button)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(emptyList<String>(), rows(root))
        // The database may still hold rows after the screen is empty, so the dao is polled up to
        // 50 times, 100 ms apart, which is about five seconds, before the last check.
        var left = -1
        for (i in 0 until 50) {
            left = runBlocking { dao.getEntries(1, true, 10) }.size
            if (left == 0) break
            Thread.sleep(100)
        }
        assertEquals(0, left)
    }
}
