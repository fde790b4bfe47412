/*
 * Checks the TV home and the local TV screen against a test server, on a tall window. setUp points
 * the app at a new server, builds a FlipboardManager, loads the config, and settles so the
 * config's data is in place before any screen opens. The home test adds two TV sections to the
 * user. The local TV test picks a second station and expects the screen to restart on it.
 */
package flipboard.activities

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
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

/** The TV home (the config's TV groups, the server's videos and content guide) and the local TV screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h2400dp")
class FlipboardTvActivityTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // Loads the config before any screen opens, so the home can read its TV groups.
        ConfigSettingsLoader.getConfig()
        AppHarness.settle(500)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    @Test
    fun theHomeListsTheTvGroupsAndOpensLocalTv() {
        // Two TV sections become the home's groups, in the order they are added.
        FlipboardManager.instance.currentUser.sections.apply {
            add(Section("flipboard/tv%2Fnews", "tv", "TV News", "flipboard", null, false))
            add(Section("flipboard/tv%2Ftech", "tv", "Tech Videos", "flipboard", null, false))
        }
        val home = AppHarness.start(Intent(app, FlipboardTvActivity::class.java))
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(home)
        // Each group's videos, youtube.com and non-video items left out, a video shown once; then the guide's rows.
        assertEquals(listOf("TV News", "Harbour storm footage from the pier", "Tech Videos", "Inside a chip factory"),
                texts.filter { it in listOf("TV News", "Tech Videos") || it.startsWith("Harbour") || it.startsWith("Inside") ||
                        it.startsWith("Mayor") || it.startsWith("Weather") })
        // The guide's rows appear, along with two video durations.
        assertTrue(texts.toString(), texts.containsAll(listOf("02:05", "1:02:05", "Categories", "News", "Local TV", "Publishers", "Newsdesk", "Techcast")))
        // The local TV tile opens the local TV screen.
        val tile = ArrayList<android.view.View>().also { home.window.decorView.findViewsWithText(it, "Local TV", android.view.View.FIND_VIEWS_WITH_TEXT) }
                .single().parent as android.view.View
        tile.performClick()
        assertEquals(FlipboardLocalTvActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun localTvSwitchesStationsByLocation() {
        val first = AppHarness.start(Intent(app, FlipboardLocalTvActivity::class.java))
        AppHarness.settle()
        val spinner = first.requireViewById<Spinner>(flipboard.core.R.id.local_tv_location_spinner)
        // The server's stations, the nearest first and picked.
        assertEquals(listOf("Valley 7", "Bay Area 4"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals(0, spinner.selectedItemPosition)
        // A pick as the platform reports it: the new row laid out, then the listener told.
        spinner.setSelection(1, false)
        first.window.decorView.apply {
            measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(2400, android.view.View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 2400)
        }
        AppHarness.settle(500)
        // Picking a station starts a new local TV activity. The new one shows "Bay Area 4"
        // selected, and the first screen finishes.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FlipboardLocalTvActivity::class.java.name, next.component?.className)
        val second = AppHarness.start(next)
        AppHarness.settle()
        assertEquals("Bay Area 4", second.requireViewById<Spinner>(flipboard.core.R.id.local_tv_location_spinner).selectedItem)
        assertTrue(first.isFinishing)
    }
}
