/*
 * Shows an AlertDialogFragment in a real AppCompat activity and taps both of its buttons. Each tap
 * must reach the matching method of the DialogCallback, in tap order.
 */
package dialogs

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlertDialogFragmentTest {
    @Test
    fun buttonsReachTheCallback() {
        // setup() takes the activity through create, start and resume, so a fragment can be shown
        // on it.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val answers = ArrayList<String>()
        val fragment = AlertDialogFragment().apply {
            setTitle("Sign out?")
            setPositiveButton(R.string.ok_button)
            setNegativeButton(R.string.cancel_button)
            // Each override records which button fired. The list later proves both the routing and
            // the order of the calls.
            setCallback(object : DialogCallback() {
                override fun onConfirm(dialog: DialogFragment) {
                    answers += "confirm"
                }

                override fun onNegative(dialog: DialogFragment) {
                    answers += "negative"
                }
            })
        }
        fragment.show(activity, "alert")
        // show() only queues the fragment transaction. Idling the main looper runs it, so
        // fragment.dialog is built and showing before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = fragment.dialog as AlertDialog
        // The positive label comes from R.string.ok_button, which resolves to "OK" here.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idled again so that any work posted by the clicks runs before the list is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("confirm", "negative"), answers)
    }
}
