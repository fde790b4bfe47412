package dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A spinner with a message that the user can't dismiss; the caller dismisses it when the work ends. */
class JustWaitDialog(context: Context?, message: CharSequence) : Dialog(requireNotNull(context) { "JustWaitDialog needs a context" }) {
    init {
        setContentView(spinnerRow(this.context, message))
        setCancelable(false)
    }
}

/** A spinner with [message] beside it (none when null), as the waiting dialogs show it. */
internal fun spinnerRow(context: Context, message: CharSequence?): LinearLayout {
    val padding = (24 * context.resources.displayMetrics.density).toInt()
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context))
        if (message != null) {
            addView(TextView(context).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
        }
    }
}
