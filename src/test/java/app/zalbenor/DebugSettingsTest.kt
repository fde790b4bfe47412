/*
 * Opens DebugSettingsFragment in a settings activity pointed at a replacement server. It checks
 * the rows the fragment lists, and that picking the first base-URL choice changes that row's
 * summary.
 */
package app.zalbenor

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import flipboard.boxer.AppHarness
import flipboard.boxer.gui.InternalSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import replacementserver.ReplacementServer

/** The briefing's debug settings (issue 18): they show the user and the server, and reset the base URL. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DebugSettingsTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Depth-first flatten: each group is listed before its children, so rows nested in categories
     * are searched too.
     */
    private fun rows(group: PreferenceGroup): List<Preference> =
            (0 until group.preferenceCount).flatMap { i -> group.getPreference(i).let { if (it is PreferenceGroup) listOf(it) + rows(it) else listOf(it) } }

    @Test
    fun theDebugSettingsShowTheServerAndPickingTheDefaultResetsTheBaseUrl() {
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), InternalSettingsActivity::class.java)) as FragmentActivity
        val fragment = DebugSettingsFragment()
        // commitNow attaches the fragment synchronously, so preferenceScreen exists by the next
        // line.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        val shown = rows(fragment.preferenceScreen)
        assertTrue(shown.map { it.title.toString() }.containsAll(listOf("User Info", "User Type", "UDID", "Server", "Flea base URL")))
        val baseUrl = shown.single { it.title == "Flea base URL" }
        // The summary shows the address of the server the app was pointed at in setUp.
        assertEquals(server.baseUrl, baseUrl.summary)

        baseUrl.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Selects the first list entry; the positive button then confirms it.
        picker.listView.performItemClick(null, 0, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the confirmation's queued work finish before the summary is read.
        AppHarness.settle(100)
        // After the reset, the summary shows the first entry's address instead of the test
        // server's.
        assertEquals("https://api.news.example", baseUrl.summary)
    }
}
