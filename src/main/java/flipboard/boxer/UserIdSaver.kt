/*
 * Registers the string delivered by FcmRegistrar.fetchFcmToken with BriefingNotifier for the
 * current user, skipping null.
 */
package flipboard.boxer

import flipboard.service.FlipboardManager
import app.notify2.BriefingNotifier

object UserIdSaver : (String?) -> Unit {
    override fun invoke(userId: String?) {
        userId?.let { id ->
            BriefingNotifier.registerWithFlea(FlipboardManager.instance.currentUser, id)
        }
    }
}
