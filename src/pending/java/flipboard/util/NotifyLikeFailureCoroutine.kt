/*
 * Shows the like error message for the given liked state, built from the service the caller passes
 * in.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.SocialErrorMessages
import flipboard.model.ConfigService
import messages.AppLogger

internal fun notifyLikeFailure(activity: FlipboardActivity, configService: ConfigService, alreadyLiked: Boolean) {
    AppLogger.showMessage(activity, SocialErrorMessages.likeErrorMessage(activity, configService, alreadyLiked))
}
