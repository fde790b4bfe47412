package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.util.Logger
import messages.AppLogger

/** What the user hears when a section's feed cannot be fetched. */
object SectionErrorHandler {
    /**
     * Logs the failure of the feed [remoteId] ([feedType]) and, outside the home carousel (which keeps
     * its last items quietly), tells the user the feed could not be loaded.
     */
    fun handle(activity: FlipboardActivity, feedType: String?, remoteId: String, error: Throwable, isInHomeCarousel: Boolean) {
        Logger.main.warn("feed %s (%s) failed: %s", remoteId, feedType ?: "", error)
        if (!isInHomeCarousel) {
            AppLogger.showToast(activity, R.string.section_load_failed)
        }
    }
}
