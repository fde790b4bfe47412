/*
 * Drives DialogHelper against a real AboutActivity started through AppHarness and finds each
 * dialog by its fragment tag. setUp points the app at a fresh local server before the activity
 * starts, and tearDown undoes that. Each DialogHelper call is followed by settle so the fragment
 * transaction has run before anything is asserted.
 */
package flipboard.service

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.AboutActivity
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The dialogs a screen shows by tag (DialogHelper): the loading dialog stays until dismissed, the error dialog can finish its screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DialogHelperTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Finds the DialogFragment shown under the tag, or null once it has been dismissed and
     * removed.
     */
    private fun FlipboardActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun theLoadingDialogStaysUntilDismissedAndTheErrorDialogFinishesItsScreen() {
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)) as FlipboardActivity
        DialogHelper.showLoadingDialog(host)
        AppHarness.settle(200)
        // The user cannot cancel the loading dialog, so only dismissDialogSafely with its tag
        // takes it away.
        assertFalse(host.dialog("loading")!!.isCancelable)
        DialogHelper.dismissDialogSafely(host, "loading")
        AppHarness.settle(200)
        assertEquals(null, host.dialog("loading"))

        // The last argument is true here. After the positive button is clicked, the host reports
        // isFinishing, as checked below.
        DialogHelper.showErrorDialog(host, "Sign-in failed", "Try again later", true)
        AppHarness.settle(200)
        val error = host.dialog("error")!!.dialog as AlertDialog
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle(200)
        assertTrue(host.isFinishing)
    }
}
