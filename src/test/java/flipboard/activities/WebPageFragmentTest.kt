/*
 * Checks that opening a web page through IntentFactory.openWebPage from a running
 * FlipboardActivity starts a screen titled with the given title, and that its FLWebView loaded the
 * given URL. Before each test, setUp points the app's URL settings at the replacement server and
 * then builds a FlipboardManager on the main looper. After each test, tearDown takes those
 * settings out again so that later tests in the JVM do not read them.
 */
package flipboard.activities

import ads.IntentFactory
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.gui.FLWebView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A web page opened in the app, as the About screen opens its pages. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebPageFragmentTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        // Built after pointAppAt, so the manager starts with the server's base URLs already in the
        // settings.
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun openWebPageLoadsThePageInTheAppsWebView() {
        // startServer returns the one running server and reloads its data, so this URL is on the
        // server that setUp pointed the app at.
        val url = AppHarness.startServer().baseUrl + "/article/news-1"
        val about = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        IntentFactory.openWebPage(about, "River bridge", url, "about")
        // openWebPage only records the started intent in the shadow application, so the test
        // starts that intent itself; AppHarness.start resolves the component and runs the activity
        // through setup.
        val screen = AppHarness.start(shadowOf(app).nextStartedActivity)
        AppHarness.settle(200)
        assertEquals("River bridge", screen.title)
        val page = screen.requireViewById<FLWebView>(flipboard.core.R.id.generic_webview_webview)
        // The loaded URL must match exactly, with nothing added or rewritten.
        assertEquals(url, shadowOf(page).lastLoadedUrl)
    }
}
