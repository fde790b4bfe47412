/*
 * Routes a dialog item selection to the click listener stored at the selected index, passing the
 * dialog and that index.
 */
package flipboard.util

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback

class ChoiceDialogCallback(private val listeners: ArrayList<DialogInterface.OnClickListener>) : DialogCallback() {
    override fun onItemSelected(dialog: DialogFragment, which: Int) {
        listeners[which].onClick(dialog.dialog, which)
    }
}
