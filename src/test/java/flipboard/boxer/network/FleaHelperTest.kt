/*
 * Drives FleaHelper's base-URL override picker the way a user would. openPicker shows the dialog
 * on a themed context and returns the latest dialog once the main looper is idle; press clicks a
 * dialog button and idles again, so the click's effects land before the next assertion. The single
 * test moves the override through beta, production, the app default and a reset, counting how
 * often the change callback runs. It constructs a FlipboardManager before anything else touches
 * FleaHelper.
 */
package flipboard.boxer.network

import android.app.Application
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FleaHelperTest {

    private fun openPicker(onChanged: () -> Unit): AlertDialog {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The application context is wrapped in the app theme because an appcompat AlertDialog
        // needs such a theme to inflate.
        FleaHelper.showBaseUrlOverridePicker(ContextThemeWrapper(app, flipboard.core.R.style.AppTheme), onChanged)
        // Idling runs whatever is queued on the main looper, so the dialog is showing before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // Idling lets the dismissal and any callback the click queued run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun overrideFollowsThePickerAndOnlyRealChangesAreReported() {
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        var changes = 0
        // With no choice made yet, baseUrl starts at production.
        assertEquals(FleaHelper.BASE_URL_PRODUCTION, FleaHelper.baseUrl)

        // Choices: 0 app default, 1 production, 2 beta, 3 add custom.
        openPicker { changes++ }.apply {
            // Index 2 is beta in the list of choices; the click only selects it, and the positive
            // button applies it.
            shadowOf(listView).performItemClick(2)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals("https://beta-api.news.example", FleaHelper.baseUrl)
        // One real change gives exactly one callback.
        assertEquals(1, changes)

        // Back to production is a change; then the app default, which is the same URL, is not.
        openPicker { changes++ }.apply {
            shadowOf(listView).performItemClick(1)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        openPicker { changes++ }.apply {
            shadowOf(listView).performItemClick(0)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(FleaHelper.BASE_URL_PRODUCTION, FleaHelper.baseUrl)
        // Only the switch back to production counted; choosing the app default, whose URL equals
        // production, left the count at 2.
        assertEquals(2, changes)

        // Reset clears the override; with it already at the default nothing is reported.
        openPicker { changes++ }.press(DialogInterface.BUTTON_NEUTRAL)
        // The neutral button resets without any list selection, so baseUrl stays at production and
        // the count stays at 2.
        assertEquals(FleaHelper.BASE_URL_PRODUCTION, FleaHelper.baseUrl)
        assertEquals(2, changes)
    }
}
