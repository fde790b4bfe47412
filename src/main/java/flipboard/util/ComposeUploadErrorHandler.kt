/*
 * Reacts to any upload error by showing the compose-upload-failed error on the given activity; the
 * throwable is ignored.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

class ComposeUploadErrorHandler(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        AppLogger.showError(activity, R.string.compose_upload_failed_title)
    }
}
