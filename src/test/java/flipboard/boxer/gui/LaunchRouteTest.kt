package flipboard.boxer.gui

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.BoxerApplication
import flipboard.boxer.homescreen.HomeScreenActivity
import flipboard.briefings.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the Application of the manifest, then the launcher's route — the intro on the first
 * run, whose "Get started" is remembered and opens the home screen; the home screen on later runs.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchRouteTest {
    private val app = ApplicationProvider.getApplicationContext<BoxerApplication>()

    /** Starts the launcher activity the way the home screen does; returns the intent it opened. */
    private fun launch(): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, launcher).create().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun theFirstRunShowsTheIntroWhoseGetStartedOpensHome() {
        val intro = launch()
        assertEquals(IntroActivity::class.java.name, intro.component?.className)

        val activity = Robolectric.buildActivity(IntroActivity::class.java, intro).setup().get()
        activity.findViewById(R.id.intro_get_started_button)!!.performClick()

        assertTrue(app.preferences.getBoolean("has_tapped_get_started", false))
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLaterRunGoesStraightHome() {
        app.preferences.edit().putBoolean("has_tapped_get_started", true).commit()
        val home = launch()
        assertEquals(HomeScreenActivity::class.java.name, home.component?.className)
        assertEquals("startup", home.getStringExtra("flipboard_nav_from"))
    }
}
