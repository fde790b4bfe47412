package flipboard.activities

import com.google.android.material.snackbar.Snackbar

/** Shows short messages at the bottom of [activity]'s content. */
class SnackbarHelper(private val activity: FlipboardActivity) {
    fun show(text: String) {
        Snackbar.make(activity.contentContainer, text, Snackbar.LENGTH_SHORT).show()
    }
}
