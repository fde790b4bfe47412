/*
 * Exercises small view, formatting and Rx helpers in isolation, plus ActivityTracker following one
 * activity through resume and pause.
 */
package app.util2

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import io.reactivex.rxjava3.core.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HubHelpersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun setTextOrHideHidesBlankTextAndShowsTheRest() {
        val view = TextView(context)
        // Whitespace-only text counts as blank.
        view.setTextOrHide("  ")
        assertEquals(View.GONE, view.visibility)
        view.setTextOrHide("Title")
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("Title", view.text.toString())
    }

    @Test
    fun stringFormatterFormatsInTheDefaultLocale() {
        // The default locale is global to the JVM, so it is restored in finally for later tests.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.US)
            assertEquals("Page 2 of 5: 1.5", StringFormatter.format("Page %d of %d: %.1f", 2, 5, 1.5))
            // The same kind of pattern under the German locale gives a decimal comma, so format
            // reads the current default rather than a fixed locale.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("1,5", StringFormatter.format("%.1f", 1.5))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun observeOnComputationDeliversOnTheMainThread() {
        val threads = ArrayList<Thread>()
        // The callable runs on the io scheduler, and despite its name observeOnComputation is
        // expected to deliver on the main thread.
        Observable.fromCallable { 1 }.subscribeOnIo().observeOnComputation().subscribe { threads += Thread.currentThread() }
        val deadline = System.currentTimeMillis() + 5000
        // Main-looper work only runs when the looper is idled, so the loop idles it until the
        // value arrives or 5 seconds pass; single() fails on zero or several values.
        while (threads.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertSame(Looper.getMainLooper().thread, threads.single())
    }

    @Test
    fun activityTrackerFollowsTheResumedActivity() {
        ActivityTracker.register(ApplicationProvider.getApplicationContext())
        // Subscribed before the activity starts, so its show event is captured.
        val events = ActivityTracker.events.test()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        assertTrue(ActivityTracker.isActive)
        controller.pause()
        assertFalse(ActivityTracker.isActive)
        // Only events for this activity count, since other events may reach the shared stream.
        val kinds = events.values().filter { it.activity === controller.get() }.map { it::class.java.simpleName }
        assertEquals(listOf("ShowEvent", "HideEvent"), kinds)
    }
}
