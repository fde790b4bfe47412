package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

/** A [Consumer] that shows a generic social error message */
class GenericSocialErrorHandler(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Shows the same message for every throwable, ignoring its type and text.
        AppLogger.showError(activity, R.string.generic_social_error_message_generic)
    }
}
