/*
 * Checks where LaunchActivity sends the user by seeding state, running only onCreate and reading
 * the intent it started. Each test gets a fresh FlipboardManager with its prefs wiped. It then
 * either marks the first launch done or stores a referral as JSON under referralKey. The prefs are
 * committed before launch() so that onCreate reads them.
 */
package flipboard.activities

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import toolbox.FirstLaunch

/** The router's choice at startup: first-launch flow, a Play Store referral, or the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaunchActivityTest {
    private lateinit var manager: FlipboardManager
    /**
     * Prefs key holding a stored referral as JSON with a success flag and a result URL. The router
     * reads it and, after using a valid referral, removes it.
     */
    private val referralKey = "key_playstore_flipit_redirect"

    @Before
    fun setUp() {
        manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // commit() writes synchronously, so no first-launch mark or referral left by an earlier
        // test reaches the router.
        manager.prefs.edit().clear().commit()
    }

    /** Runs the router as the launcher does; returns the activity once its onCreate has run. */
    private fun launch(taskRoot: Boolean = true): LaunchActivity {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        // taskRoot false stands for a launch into a task that already has activities below this
        // one.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        // Only create() runs, so the routing has to happen in onCreate; start and resume are never
        // called.
        return controller.create().get()
    }

    @Test
    fun aReturningUserGoesHome() {
        manager.markFirstLaunchDone()
        val activity = launch()
        // nextStartedActivity removes and returns the oldest recorded intent, or null when nothing
        // was started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, started.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletHomeIsTheTableOfContents() {
        manager.markFirstLaunchDone()
        val started = shadowOf(launch()).nextStartedActivity
        // The sw600dp qualifier gives a 600dp smallest width, so the same returning user lands on
        // TabletTocActivity instead.
        assertEquals(TabletTocActivity::class.java.name, started.component?.className)
    }

    @Test
    fun aFirstLaunchWithoutAValidReferralOpensTheFirstLaunchFlow() {
        // A referral the server could not lengthen counts as none.
        manager.prefs.edit().putString(referralKey, """{"success":false,"result":"https://example.com/a"}""").commit()
        val activity = launch()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FirstLaunch.COVER_ACTIVITY, started.component?.className)
        // Even with the referral rejected, the cover intent carries
        // subscribe_to_play_store_referral set to true. The false default means a missing extra
        // fails the check.
        assertTrue(started.getBooleanExtra("subscribe_to_play_store_referral", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFirstLaunchWithAValidReferralOpensItOnce() {
        manager.prefs.edit().putString(referralKey, """{"success":true,"result":"https://example.com/story"}""").commit()
        val activity = launch()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/story", started.dataString)
        // The referral is deleted once used, so a later launch would not open it again.
        assertFalse(manager.prefs.contains(referralKey))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLaunchIntoARunningTaskOnlyReturnsToIt() {
        manager.markFirstLaunchDone()
        val activity = launch(taskRoot = false)
        // Not being the task root, the router starts nothing and only finishes.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
