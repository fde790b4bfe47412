/*
 * Builds RecommendedFollowActivity through create, start and resume with only a FlipboardManager
 * constructed. It checks that the screen finishes on its own, cancelled, with a result intent
 * whose branch_failure extra is true.
 */
package flipboard.activities

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecommendedFollowActivityTest {
    @Test
    fun withoutABranchLinkTheScreenClosesAsABranchFailure() {
        // The app has set no Branch provider, so the view model gets Branch switched off: no link to recommend from.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val activity = Robolectric.buildActivity(RecommendedFollowActivity::class.java).also {
            // The theme goes on the instance before setup(), so it applies when onCreate inflates
            // the layout.
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The false default means a missing extra fails the check.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("branch_failure", false))
    }
}
