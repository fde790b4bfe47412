/*
 * Drives LogOutActivity's confirmation dialog against a test server for the user session with uid
 * 1001. confirmation() starts the screen, settles and returns the latest AlertDialog, and each
 * test presses one of its buttons.
 */
package flipboard.activities

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Signing out from its confirmation screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogOutActivityTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var manager: FlipboardManager
    /**
     * JUnit builds a new instance for each test, so each test starts its own server; tearDown
     * unpoints the app from it.
     */
    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        manager = FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        manager.switchUser(UserSession("1001"))
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Set by confirmation(), so that must be called before any test reads the activity.
     */
    private lateinit var activity: Activity

    private fun confirmation(): androidx.appcompat.app.AlertDialog {
        activity = AppHarness.start(Intent(app, LogOutActivity::class.java))
        AppHarness.settle(200)
        // The cast fails the test if no dialog was shown or it is not the AppCompat kind.
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    @Test
    fun confirmingSignsTheUserOutAndRestartsTheApp() {
        val dialog = confirmation()
        assertTrue(manager.currentUser.hasUid())
        // Cleared so that only requests caused by the click are checked. The filter then keeps
        // just logout paths, and exactly one of them must name 1001.
        server.requestLog.clear()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        assertFalse(manager.currentUser.hasUid())
        // The server hears the sign-out of the user who signed out.
        assertEquals(listOf("POST /v1/flipboard/logout/1001"), server.requestLog.filter { "/logout/" in it })
        val restart = shadowOf(app).nextStartedActivity
        // Fully qualified because this package has its own LaunchActivity; the restart goes to the
        // boxer one.
        assertEquals(flipboard.boxer.gui.LaunchActivity::class.java.name, restart.component?.className)
    }

    @Test
    fun cancellingKeepsTheUserAndCloses() {
        val dialog = confirmation()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHarness.settle(200)
        assertTrue(manager.currentUser.hasUid())
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
