package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import dialogs.AlertDialogFragment

/**
 * A spinner with a message, shown while a request runs. Cancelling it (back or a tap outside) tells
 * the listener's onNegative.
 */
class LoadingDialog : AlertDialogFragment() {
    fun setMessageRes(@StringRes messageRes: Int) = args.putInt(MESSAGE_RES, messageRes)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
            val messageRes = args.getInt(MESSAGE_RES)
            if (messageRes != 0) {
                addView(TextView(context).apply {
                    setText(messageRes)
                    setPadding(padding, 0, 0, 0)
                })
            }
        }
        return AlertDialog.Builder(context).setView(content).create()
    }

    private companion object {
        const val MESSAGE_RES = "loading_message_res"
    }
}
