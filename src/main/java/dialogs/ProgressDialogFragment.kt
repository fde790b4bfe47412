/*
 * Lets the base class build the dialog from its arguments, then sets a padded frame holding one
 * progress bar as the dialog's view. The indeterminate flag is kept in the arguments and defaults
 * to true when it was never set.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/**
 * An [AlertDialogFragment] that shows a spinner (a progress bar when not indeterminate) below its
 * message.
 */
open class ProgressDialogFragment : AlertDialogFragment() {

    fun setIndeterminate(indeterminate: Boolean) = args.putBoolean(INDETERMINATE, indeterminate)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as AlertDialog
        val context = requireContext()
        // 24 dp is converted to pixels for the screen density; the vertical padding is half of
        // that, 12 dp.
        val padding = (24 * resources.displayMetrics.density).toInt()
        dialog.setView(FrameLayout(context).apply {
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(ProgressBar(context).apply { isIndeterminate = args.getBoolean(INDETERMINATE, true) })
        })
        return dialog
    }

    private companion object {
        const val INDETERMINATE = "indeterminate"
    }
}
