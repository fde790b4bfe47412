/*
 * Acts as an RxJava Consumer for share errors and shows an error titled with the share error
 * string in the activity; the throwable itself is not passed on.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

internal class ShareErrorConsumer(
    private val activity: FlipboardActivity
) : Consumer<Throwable> {

    fun onShareError(it: Throwable) {
        AppLogger.showError(activity, R.string.share_error_title)
    }

    override fun accept(t: Throwable) {
        onShareError(t)
    }
}
