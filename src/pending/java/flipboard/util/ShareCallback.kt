/*
 * Handles the result of a share request. On success it logs at info level and submits a share
 * usage event. It then shows the service's past-tense alert title and marks the item shared, both
 * on the main thread. On failure it logs a warning and, in the activity's lifecycle scope, shows
 * the share error message built for the service.
 */
package flipboard.util

import analytics.createUsageEvent
import androidx.lifecycle.lifecycleScope
import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialErrorMessages
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardRequestService
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.launch
import messages.AppLogger

/**
 * This [FlipboardRequestService.Callback] is intended to post failure alerts for
 * specific [ConfigService] implementations on failure, as well as mark [FeedItem] objects as
 * shared via [FeedItem.setShared] on success
 *
 * @param activity A [FlipboardActivity] that is not null
 */
class ShareCallback(
    private val item: FeedItem,
    private val section: Section,
    private val service: ConfigService,
    private val s: String,
    private val activity: FlipboardActivity
) : FlipboardRequestService.Callback<Map<String, Any?>> {
    override fun onSuccess(result: Map<String, Any?>) {
        val logger = SocialHelper.socialLogger
        // server is only another name for item.
        val server = item
        if (logger.isEnabled) {
            val tag = if (logger == Logger.MAIN) Logger.getDefaultTag() else Logger.getDefaultTag() + ": " + logger.name
            android.util.Log.i(tag, "successfully shared " + server.id)
        }
        // A section item is filed under the section category and also records its section's remote
        // id as the method; any other item uses the item category.
        val event = createUsageEvent(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        if (item.isSection()) {
            event.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        event.set(UsageEvent.CommonEventData.nav_from, this.s)
        event.submit(true)
        val title = service.pastTenseShareAlertTitle()
        // With no past-tense title, no message is shown.
        FlipboardManager.instance.runOnMainFunction {
            if (title != null) AppLogger.showMessage(activity, title)
            item.setShared()
        }
    }

    override fun onFailure(message: String) {
        val logger = SocialHelper.socialLogger
        val server = item
        if (logger.isEnabled) {
            val tag = if (logger == Logger.MAIN) Logger.getDefaultTag() else Logger.getDefaultTag() + ": " + logger.name
            android.util.Log.w(tag, "failed to share " + server.id + ": " + message)
        }
        // The coroutine is bound to the activity's lifecycle, so it is cancelled and shows nothing
        // once that scope ends.
        activity.lifecycleScope.launch {
            val unlocalizedContent = SocialErrorMessages.shareErrorMessage(activity, service)
            AppLogger.showMessage(activity, unlocalizedContent)
        }
    }
}
