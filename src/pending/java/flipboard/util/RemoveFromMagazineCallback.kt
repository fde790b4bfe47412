/*
 * Receives the server response to removing an item from a magazine, and logs it only when the
 * AppLog logger is enabled. On success it marks the section as no longer in a magazine, posts a
 * hidden-item event for the item through runOnMain and updates the current user's local flip count
 * with false. On failure it hands a DeleteErrorAction for the activity to runOnMainFunction.
 */
package flipboard.util

import android.util.Log
import ads.AppLog
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardRequestService
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.core.R

class RemoveFromMagazineCallback(
    private val section: Section,
    private val item: FeedItem,
    private val activity: FlipboardActivity
) : FlipboardRequestService.ResponseCallback<Map<String, Any>> {

    override fun onSuccess(responseMap: Map<String, Any>) {
        val log = AppLog.log
        if (log.isEnabled) {
            // The main logger uses the plain tag, any other one appends its name
            Log.d(
                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "item succesfully removed from magazine: $responseMap"
            )
        }
        section.isInMagazine = false

        // Only the notice goes through runOnMain; the flip count update below runs on the calling
        // thread without waiting for it.
        FlipboardManager.instance.runOnMain {
            showRemovedNotice(item)
        }

        FlipboardManager.instance.run {
            currentUser.updateLocalFlipCount(false)
        }
    }

    override fun onFailure(responseString: String) {
        val log = AppLog.log
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "failure removing item from magazine: $responseString"
            )
        }
        SocialHelper.services.runOnMainFunction(DeleteErrorAction(activity))
    }

    private fun showRemovedNotice(item: FeedItem) {
        FlipboardManager.instance.currentUser.run {
            hideEvents.post(UserSession.HiddenItemEvent(item, R.string.hidden_item_text_removed))
        }
    }
}
