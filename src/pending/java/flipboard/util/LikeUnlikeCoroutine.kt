/*
 * Shows the like error message for the given liked state, using the service configured as
 * "flipboard" or a default.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialErrorMessages
import flipboard.service.FlipboardManager
import messages.AppLogger

internal fun notifyLikeUnlike(activity: FlipboardActivity, alreadyLiked: Boolean) {
    val defaultSrv = FlipboardManager.instance.getConfigServiceOrDefault("flipboard")
    AppLogger.showMessage(activity, SocialErrorMessages.likeErrorMessage(activity, defaultSrv, alreadyLiked))
}
