package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import dialogs.AlertDialogFragment
import dialogs.spinnerRow

/**
 * A spinner with a message, shown while a request runs. Cancelling it (back or a tap outside) tells
 * the listener's onNegative.
 */
class LoadingDialog : AlertDialogFragment() {
    fun setMessageRes(@StringRes messageRes: Int) = args.putInt(MESSAGE_RES, messageRes)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val messageRes = args.getInt(MESSAGE_RES)
        return AlertDialog.Builder(context).setView(spinnerRow(context, if (messageRes != 0) context.getText(messageRes) else null)).create()
    }

    private companion object {
        const val MESSAGE_RES = "loading_message_res"
    }
}
