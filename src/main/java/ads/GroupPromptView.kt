package ads

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity

/** Shows [messageRes] at the foot of [view] with the action [actionRes], which calls [onAction]. */
fun showGroupPromptView(view: View, activity: FlipboardActivity, messageRes: Int, actionRes: Int, onAction: (View) -> Unit) {
    Snackbar.make(view, activity.getString(messageRes), Snackbar.LENGTH_LONG)
        .setAction(actionRes) { onAction(it) }
        .show()
}
