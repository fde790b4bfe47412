/*
 * Signs in user 1002 against a local server and fetches an article's HTML through the app's own
 * HTTP client. It builds the reader sheet from that HTML and shows it over a plain themed
 * FlipboardActivity. It then checks that the sheet's WebView received the article, that the
 * toolbar has no navigation icon, and that the reader-mode menu action dismisses the dialog. The
 * server is kept in a field because the article URL is built from its base URL.
 */
package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The reader view: the sheet shows an item's reader page from the server under the item's social toolbar. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderViewBottomSheetTest {
    private lateinit var server: replacementserver.ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1002"))
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun showsTheItemsReaderPageAndItsReaderControlClosesTheSheet() {
        // The theme is set before setup because setup runs onCreate, which inflates views that
        // need the app theme's attributes.
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }
        val activity = controller.get()
        // execute() is synchronous, so the test thread waits for the body; the !! fails the test
        // if the response has no body.
        val html = FlipboardManager.instance.networkManager.httpClient
                .newCall(Request.Builder().url(server.baseUrl + "/article/mag-1").build()).execute().body!!.string()

        // The same HTML is passed both inside the document payload and as raw text; "mag-1"
        // matches the article path that was fetched.
        val sheet = ReaderViewBottomSheet.create(ReaderDocument(ReaderDocument.Payload(html)), html, "mag-1",
                Section.HOME_REMOTE_ID, launchedFromInsideFlipboard = true, partnerId = null)
        sheet.show(activity.supportFragmentManager, "reader")
        // Commits the show at once so the dialog exists; idling the looper then runs the work the
        // sheet posted while opening.
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = sheet.dialog!!
        // The WebView shadow records the last loadDataWithBaseURL call, so the loaded HTML can be
        // read without rendering it.
        val page = shadowOf(dialog.findViewById<WebView>(R.id.reader_view_preview))
        assertTrue(page.lastLoadDataWithBaseURL.data, page.lastLoadDataWithBaseURL.data.contains("The long walk home"))
        val toolbar = dialog.findViewById<FLToolbar>(R.id.toolbar)!!
        assertTrue(toolbar.navigationIcon == null)

        // performIdentifierAction returns true only when some handler consumed the item, so a menu
        // without this action fails here.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_reader_view_mode, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The activity is torn down and the looper idled, so no posted work from this test runs
        // later.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
