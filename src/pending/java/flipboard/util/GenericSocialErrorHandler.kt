package flipboard.util

import bo.g_2
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import messages.AppLogger

/** A [g_2] that shows a generic social error message */
class GenericSocialErrorHandler(private val activity: FlipboardActivity) : g_2<Throwable> {
    override fun accept(t: Throwable) {
        // Shows the same message for every throwable, ignoring its type and text.
        AppLogger.showError(activity, R.string.generic_social_error_message_generic)
    }
}
