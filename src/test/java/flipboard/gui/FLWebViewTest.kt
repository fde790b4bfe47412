/*
 * Checks that FLWebView sends the app's headers and user agent when it loads a page. setUp creates
 * a FlipboardManager bound to the main looper and a themed host activity. The test loads one
 * address and reads back, through the Robolectric shadow, what the view last loaded and with which
 * extra headers.
 */
package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's web view: an item's page loads in it with the app's headers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FLWebViewTest {
    private lateinit var activity: FlipboardActivity

    @Before
    fun setUp() {
        // The manager is created and not kept; the test relies only on the creation.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
    }

    @Test
    fun loadsAnItemsPageWithTheAppsHeaders() {
        // No attribute set is passed; the view is built in code.
        val webView = FLWebView(activity, null)
        webView.loadUrl("https://localpost.example/news/bridge")

        // The shadow records the last loaded address and the extra headers passed with it.
        val shadow = shadowOf(webView)
        assertEquals("https://localpost.example/news/bridge", shadow.lastLoadedUrl)
        // For this address, the Referer is its scheme and host followed by "/".
        assertEquals("https://localpost.example/", shadow.lastAdditionalHttpHeaders["Referer"])
        assertTrue(shadow.lastAdditionalHttpHeaders["X-Flipboard-App"]!!.startsWith("Flipboard/"))
        // The app's name also appears in the view's user agent, not only in the header.
        assertTrue(webView.settings.userAgentString.contains("Flipboard/"))
    }
}
