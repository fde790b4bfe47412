/*
 * Shows an EditTextDialogFragment with a 140-character limit, a counter and DialogTestFragment's
 * validator. It then presses the positive button with three texts and records after each press
 * whether the dialog still shows. This tells which texts the dialog accepts.
 */
package dialogs

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.DialogTestFragment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditTextDialogFragmentTest {
    @Test
    fun positiveButtonClosesTheDialogOnlyForAcceptedText() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = EditTextDialogFragment().apply {
            setMaxCharacters(140)
            setCounterEnabled(true)
            setPositiveButton(R.string.ok_button)
            validators.add(DialogTestFragment.ShortTextValidator())
            // The callbacks from DialogTestFragment are given the fragment itself.
            setCallback(DialogTestFragment.TestDialogCallbacks(this))
        }
        fragment.show(activity, "edit")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = fragment.dialog as AlertDialog
        val showing = ArrayList<Boolean>()
        // The texts are tried in order on the same dialog: empty, exactly 140 characters, then
        // 139. A text that is accepted closes the dialog, so it must come last.
        for (text in listOf("", "a".repeat(140), "a".repeat(139))) {
            fragment.editText!!.setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // isShowing is read only after the looper is idled, so a dismissal posted by the click
            // has already happened.
            showing += dialog.isShowing
        }
        // Only the 139-character text closes the dialog. The empty text and the text at the 140
        // limit both leave it open.
        assertEquals(listOf(true, true, false), showing)
    }
}
