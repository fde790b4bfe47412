package flipboard.util

import bo.g_2
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

internal class ShareErrorConsumer(
    private val activity: FlipboardActivity
) : g_2<Throwable> {

    /**
     * A fixed share-error title is shown whatever the throwable contains.
     */
    fun onShareError(it: Throwable) {
        AppLogger.showError(activity, R.string.share_error_title)
    }

    override fun accept(t: Throwable) {
        onShareError(t)
    }
}
