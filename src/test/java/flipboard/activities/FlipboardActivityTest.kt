/*
 * Tests two kinds of dispatch in FlipboardActivity. Activity results go to the callback registered
 * with the matching request code, only once. Back presses go through the registered listeners
 * until one handles them. The activity is built with an AppCompat theme and run through setup
 * before each use.
 */
package flipboard.activities

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipboardActivityTest {

    /**
     * The theme is set before setup(), so onCreate already runs with the AppCompat theme.
     */
    private fun activity() = Robolectric.buildActivity(FlipboardActivity::class.java).also {
        it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        it.setup()
    }

    @Test
    fun resultGoesOnceToTheListenerOfItsRequest() {
        val activity = activity().get()
        val results = ArrayList<String>()
        // Two requests with different codes show that a result reaches only the listener of its
        // own code.
        activity.startActivityWithCallback(Intent(Intent.ACTION_VIEW), 7) { code, result, data -> results.add("$code/$result/${data?.action}") }
        activity.startActivityWithCallback(Intent(Intent.ACTION_SEND), 8) { code, _, _ -> results.add("other $code") }

        // Reads started intents one by one until the one with request code 7, skipping code 8's.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.requestCode == 7 }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent("done"))
        // RESULT_OK is -1, so the entry reads "7/-1/done".
        assertEquals(listOf("7/-1/done"), results)

        // The listener is dropped once called.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent("again"))
        // A second result for code 7 adds nothing, because that listener was already removed.
        assertEquals(1, results.size)
    }

    @Test
    fun backPressGoesToTheLastListenerThatHandlesIt() {
        val controller = activity()
        val activity = controller.get()
        val calls = ArrayList<String>()
        val first = FlipboardActivity.BackPressedListener { calls.add("first"); true }
        val declining = FlipboardActivity.BackPressedListener { calls.add("declining"); false }
        activity.registerOnBackPressedListener(first)
        activity.registerOnBackPressedListener(declining)

        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // The listener added last runs first. "declining" returns false, so "first" is called and
        // returns true. The press is handled, so the activity does not finish.
        assertEquals(listOf("declining", "first"), calls)
        assertFalse(activity.isFinishing)

        activity.unregisterOnBackPressedListener(first)
        activity.unregisterOnBackPressedListener(declining)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // With no listeners left, the press falls through to the default back handling, which
        // finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
