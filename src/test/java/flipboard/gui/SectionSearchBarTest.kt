/*
 * Types a query into a SectionSearchBar hosted by a themed FlipboardActivity, with user 1002
 * signed in on a local server. It records every observer callback as a string and waits until the
 * server's search results arrive. It then checks the single result line and checks that emptying
 * the field reports a clear. The order is fixed: results must be heard before the text is cleared.
 */
package flipboard.gui

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.model.SearchResultCategory
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The section search field: what is typed is searched on the server, and the observer hears the results or the clearing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionSearchBarTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1002"))
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun typingSearchesTheServersSectionsAndClearingTellsTheObserver() {
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        // Callbacks are logged in the order they arrive, such as "techno: Technology" or
        // "cleared". Reads and the results write lock the list, because a result may be delivered
        // on another thread while the loop below polls.
        val heard = ArrayList<String>()
        val bar = SectionSearchBar(controller.get())
        bar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun onQueryCleared() { heard += "cleared" }
            override fun onSearchError(e: Throwable) { heard += "error $e" }
            override fun onSearchResults(categories: List<SearchResultCategory>, query: String) {
                // Flattens every category's items into one title list. For example, one category
                // holding an item titled Technology under the query "techno" gives "techno:
                // Technology".
                synchronized(heard) { heard += "$query: " + categories.flatMap { it.searchResultItems.orEmpty() }.joinToString { it.title } }
            }
        })
        bar.setText("techno")
        // Polls in 200 ms settles for at most 5 s and stops as soon as anything is heard, so a
        // slow search fails on the assertion below rather than hanging.
        val end = System.currentTimeMillis() + 5000
        while (synchronized(heard) { heard.isEmpty() } && System.currentTimeMillis() < end) AppHarness.settle(200)
        // Exactly one entry: no error and no clear may come before the results.
        assertEquals(listOf("techno: Technology"), synchronized(heard) { heard.toList() })

        bar.setText("")
        // Checked with no settle, so the clear must reach the observer while setText("") itself
        // runs.
        assertTrue(heard.toString(), heard.last() == "cleared")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
