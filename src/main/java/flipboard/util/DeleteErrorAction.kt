/*
 * A no-argument action that shows the delete-failed error on the given activity.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

class DeleteErrorAction(private val activity: FlipboardActivity) : () -> Unit {
    override fun invoke() {
        AppLogger.showError(activity, R.string.flip_error_delete_failed)
    }
}
