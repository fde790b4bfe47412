package app.dialogs

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback

/**
 * Hears the answer to a [ConfirmDialog]: its positive button is the confirmation.
 */
open class ConfirmDialogListener : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) = onDialogConfirmed(dialog)

    open fun onDialogConfirmed(dialog: DialogFragment) {}
}
