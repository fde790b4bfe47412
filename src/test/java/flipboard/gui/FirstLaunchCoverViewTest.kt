/*
 * Builds the first-launch cover inside a themed host activity. It checks the title text, the span
 * the title underlines and that the continue button runs whatever listener the caller sets on it.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The first-launch cover: its title underlines the highlighted words of the copy, and its button is the screen's to answer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FirstLaunchCoverViewTest {

    @Test
    fun theTitleUnderlinesTheHighlightedWordsAndTheButtonReportsToTheScreen() {
        // The manager is created for its effect only; the cover is built after it.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        val cover = FirstLaunchCoverView(activity)
        var started = false
        // The test sets its own click listener, standing in for the screen's.
        cover.continueButton.setOnClickListener { started = true }

        val title = cover.findViewById<FLPartialUnderlineTextView>(R.id.first_launch_cover_title)!!
        assertEquals("Discover and share the stories that matter to you", title.text.toString())
        // Bounds 0 to "Discover".length, so 0 to 8, cover exactly the first word of the title.
        assertEquals(0, title.underlineLowerBound)
        assertEquals("Discover".length, title.underlineUpperBound)
        cover.continueButton.performClick()
        assertTrue(started)
    }
}
