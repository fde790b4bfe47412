/*
 * Runs the custom-magazine screen against a local ReplacementServer, as user "1001" with no
 * magazines. setUp points the app at the server and installs that user, and tearDown undoes the
 * pointing. The tests fill in the form, press the create button and let AppHarness settle the
 * asynchronous work. They then check what the server recorded, what the user's magazine list
 * holds, and what the screen returns.
 */
package flipboard.galleNex

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer

/** Making a magazine: title, description and privacy go to the server, and the magazine it makes is the user's; an empty title is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CreateCustomMagazineActivityTest {
    /**
     * A fresh server for each test, queried afterwards for the magazines it created.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // The server must be running and the app pointed at it before the screen is opened, so the
        // create request reaches it.
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // Built with the main looper's handler and thread, so its callbacks run when the test
        // idles that looper.
        val manager = FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // An empty magazine list means the magazine the test makes is the only one the user has.
        manager.switchUser(UserSession("1001").apply { setMagazines(ArrayList()) })
    }

    /**
     * Undoes pointAppAt, so the next test does not talk to this server.
     */
    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Starts the screen the way the app does: a host activity calls launch, and the intent it
     * fires is picked up and started.
     */
    private fun open(): CreateCustomMagazineActivity {
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            // The theme is set before setup, because the AppCompat views in the layout need it
            // when they inflate.
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        // Request code 1338 is arbitrary; the test reads the result through the screen's shadow,
        // not through the host.
        CreateCustomMagazineActivity.launch(host, CreateCustomMagazineActivity.MagazineType.Magazine, false, "test", 1338)
        return AppHarness.start(shadowOf(host).nextStartedActivity) as CreateCustomMagazineActivity
    }

    /**
     * The privacy toggle turned on must make the magazine private.
     */
    @Test
    fun makesAPrivateMagazineOfTheUserOnTheServer() {
        val screen = open()
        screen.titleView.setText("Night Trains")
        screen.findViewById<FLEditText>(R.id.create_magazine_description)!!.setText("Sleeper routes across Europe")
        screen.findViewById<SwitchCompat>(R.id.create_magazine_privacy_toggle)!!.isChecked = true
        screen.findViewById<View>(R.id.create_magazine_button)!!.performClick()
        // Waits up to two seconds for the create request and the user's magazine list to update.
        AppHarness.settle(2000)

        // The server returns the ids of the magazines made for user 1001.
        val made = server.magazinesOf("1001")
        assertEquals(1, made.size)
        // first throws if the user's list lacks the magazine the server made, which fails the
        // test.
        val magazine = FlipboardManager.instance.currentUser.magazines.first { it.remoteid == made[0] }
        assertEquals("Night Trains", magazine.title)
        assertEquals("Sleeper routes across Europe", magazine.description)
        assertEquals(MagazineVisibility.privateMagazine, magazine.magazineVisibility)
        // The screen hands the new magazine's id back to its caller under "magazine_id".
        assertEquals(made[0], shadowOf(screen).resultIntent.getStringExtra("magazine_id"))
    }

    /**
     * Pressing create with no title sets the title field's error and sends nothing.
     */
    @Test
    fun anEmptyTitleShowsTheErrorAndMakesNothing() {
        val screen = open()
        screen.findViewById<View>(R.id.create_magazine_button)!!.performClick()
        // A short settle is enough to let any request that was sent reach the server before it is
        // checked.
        AppHarness.settle(500)

        assertEquals("Name your magazine", screen.titleView.error.toString())
        assertTrue(server.magazinesOf("1001").isEmpty())
    }
}
