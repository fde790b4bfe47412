package flipboard.history

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The reading history (issue 12's job, with issue 17): its database lists newest first and searches; the confirmed clear empties it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ViewHistoryTest {
    @Before
    fun setUp() = AppHarness.pointAppAt(AppHarness.startServer())

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun read(id: String, title: String, at: Long) = ViewHistoryEntity.fromFeedItem(FeedItem().apply {
        this.id = id; type = FeedItem.TYPE_POST; this.title = title; sourceURL = "https://news.example/$id"; sourceDomain = "news.example"
    })!!.copy(timeViewedSeconds = at)

    @Test
    fun theHistoryListsNewestFirstSearchesAndIsClearedOnConfirmation() {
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
        assertEquals(listOf("h1", "h2", "h3"), runBlocking { dao.getEntries(1, true, 10) }.map { it.id })
        assertEquals(listOf("h3"), runBlocking { dao.getEntries(3_000, false, 10) }.map { it.id })
        assertEquals(listOf("h1", "h3"), runBlocking { dao.getEntriesBySearch(1, true, "comet", 10) }.map { it.id })

        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        var told = false
        ViewHistoryHelper.confirmClearHistory(activity, database) { told = true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, told)
        var left = -1
        for (i in 0 until 50) {
            left = runBlocking { dao.getEntries(1, true, 10) }.size
            if (left == 0) break
            Thread.sleep(100)
        }
        assertEquals(0, left)
    }
}
