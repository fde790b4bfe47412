/*
 * Opens the licences page through IntentFactory.openLicenses from a bare FlipboardActivity and
 * starts the intent it recorded. It then checks the screen title, the URL its only WebView loaded
 * and the text of the bundled asset.
 */
package flipboard.activities

import ads.IntentFactory
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The licences page, opened as the About screen opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicensesFragmentTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first walk of the view tree. The WebView branch comes first because a WebView is
     * itself a ViewGroup, so a WebView's own children are never searched.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openLicensesShowsTheLicencesPageShippedWithTheApp() {
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val about = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        IntentFactory.openLicenses(about, "about")
        // The application shadow reads the same started-intent queue as activities, so the intent
        // fired from the about screen is found here.
        val screen = AppHarness.start(shadowOf(app).nextStartedActivity)
        AppHarness.settle(200)
        assertEquals("Licences", screen.title)
        // single() fails unless exactly one WebView is in the tree.
        val page = webViews(screen.window.decorView).single()
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).lastLoadedUrl)
        // Read from the real assets, since the shadow WebView only records the URL and loads
        // nothing.
        assertTrue(app.assets.open("licenses.html").reader().readText().contains("Apache License 2.0"))
    }
}
