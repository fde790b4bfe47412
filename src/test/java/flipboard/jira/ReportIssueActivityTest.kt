/*
 * Opens the report screen from a host screen, fills its fields and sends it to the test server's
 * issue tracker. describe picks the first area, types a summary and a description, presses send
 * and waits for the upload. One test checks the filed issue's fields, attachments and success
 * dialog. The other checks that an empty form shows required errors, and that a reporter the
 * tracker does not know gets the failure dialog. tearDown removes the remembered reporter so it
 * does not carry into the next test.
 */
package flipboard.jira

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.AboutActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.jira.model.User
import flipboard.service.settingsPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import replacementserver.ReplacementServer

/** Reporting an issue (issue 12): the report screen files it, with its files, on the replacement server's tracker. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ReportIssueActivityTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // A new server per test keeps jiraIssues empty at the start of each one.
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() {
        // An earlier report can leave this key in the preferences, and the second test writes it
        // on purpose.
        settingsPreferences.edit().remove("pref_key_previous_selected_reporter").commit()
        AppHarness.unpointApp()
    }

    /**
     * Opens the screen as its start function does (from a screen of the app). No screenshot: the host cannot show one
     * (Robolectric's file descriptors under Java 17 need java.io opened to it).
     */
    private fun open(): ReportIssueActivity {
        val app = RuntimeEnvironment.getApplication()
        val host = AppHarness.start(Intent(app, AboutActivity::class.java))
        // The report screen is started from the host and recorded by the application's shadow; the
        // next line launches that recorded intent.
        ReportIssueActivity.start(host, null, null, null)
        return AppHarness.start(shadowOf(app).nextStartedActivity) as ReportIssueActivity
    }

    /**
     * Calls the field's item click listener for the first suggestion, passing null views; it fails
     * if the field has no listener.
     */
    private fun View.pick(id: Int) = requireViewById<AutoCompleteTextView>(id).onItemClickListener.onItemClick(null, null, 0, 0)

    private fun View.describe() {
        pick(R.id.report_issue_area_input)
        requireViewById<TextView>(R.id.report_issue_summary_input).text = "Feed does not load"
        requireViewById<TextView>(R.id.report_issue_description_input).text = "The briefing stays empty."
        requireViewById<View>(R.id.report_issue_send_button).performClick()
        // The send goes out over the network, so the looper runs for 2.5 seconds before the issue
        // is checked.
        AppHarness.settle(2500)
    }

    /**
     * Reads the title from the AppCompat title view of the newest dialog.
     */
    private fun latestDialogTitle() =
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun aReportIsFiledWithItsFieldsAndFilesAndItsKeyIsShown() {
        val root = open().window.decorView
        // Typing a name loads the reporter suggestions; after the settle the first one is picked,
        // which the tracker returns as acc-ada.
        root.requireViewById<AutoCompleteTextView>(R.id.report_issue_reporter_input).setText("ada")
        AppHarness.settle(2000)
        root.pick(R.id.report_issue_reporter_input)
        root.describe()

        val issue = server.jiraIssues.single()
        // The test server numbers issues from FL-1, and this is the first one filed.
        assertEquals("FL-1", issue.key)
        assertEquals("acc-ada", issue.fields.getAsJsonObject("reporter").get("id").asString)
        assertEquals("Feed does not load", issue.fields.get("summary").asString)
        assertTrue(issue.fields.get("description").asString.startsWith("The briefing stays empty."))
        assertTrue(issue.attachments.keys.containsAll(listOf("experiments.txt", "apiRequests.json", "appSharedPrefs.json", "config.json")))
        // The value kept for apiRequests.json must be more than 2.
        assertTrue(issue.attachments.getValue("apiRequests.json") > 2)
        assertEquals("Success! Issue filed as FL-1", latestDialogTitle())
    }

    @Test
    fun anIncompleteReportIsHeldBackAndARefusedOneShowsTheFailure() {
        val root = open().window.decorView
        // Nothing is filled, so send must stop at the required fields and upload nothing.
        root.requireViewById<View>(R.id.report_issue_send_button).performClick()
        AppHarness.settle()
        assertEquals("Required", root.requireViewById<TextInputLayout>(R.id.report_issue_reporter_input_layout).error)
        assertEquals("Required", root.requireViewById<TextInputLayout>(R.id.report_issue_summary_input_layout).error)
        assertTrue(server.jiraIssues.isEmpty())

        // A reporter kept from an earlier report whom the tracker does not know: it refuses the issue.
        settingsPreferences.edit().putString("pref_key_previous_selected_reporter", User("acc-gone", "Gone Person").toString()).commit()
        // The area, summary and description are filled and sent, but the remembered reporter is
        // not picked again.
        open().window.decorView.describe()
        assertTrue(server.jiraIssues.isEmpty())
        assertEquals("The issue report could not be uploaded", latestDialogTitle())
    }
}
