package app.dialogs

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import dialogs.AlertDialogFragment

/**
 * A dialog that asks the user to confirm an action; its listener (a [ConfirmDialogListener]) hears
 * the confirmation.
 */
class ConfirmDialog : AlertDialogFragment() {
    fun setTitleRes(@StringRes titleRes: Int) = setTitle(titleRes)

    fun setMessageRes(@StringRes messageRes: Int) = setMessage(messageRes)

    fun showDialog(activity: FragmentActivity, tag: String?) = show(activity, tag)
}
