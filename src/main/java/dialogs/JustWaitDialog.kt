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
        val padding = (24 * this.context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(this.context))
            addView(TextView(this.context).apply {
                text = message
                setPadding(padding, 0, 0, 0)
            })
        })
        setCancelable(false)
    }
}
