/*
 * Logs the outcome of a flag request. A successful response goes to the social logger at info
 * level, and an unsuccessful one goes to the main logger as a warning.
 */
package flipboard.util

import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.flapresponse.FlipboardBaseResponse

/** A [Consumer] that logs the response of flagging content on Flipboard */
class FlagSuccessHandler(private val socialActivityId: String?) : Consumer<FlipboardBaseResponse> {
    override fun accept(t: FlipboardBaseResponse) {
        val logger = SocialHelper.socialLogger
        if (t.success) {
            if (logger.isEnabled) {
                // The logger's name is added to the tag only when it is not the main logger.
                val tag = if (logger == Logger.MAIN) Logger.tag else Logger.tag + ": " + logger.name
                android.util.Log.i(tag, "successfully flagged item $socialActivityId")
            }
        } else {
            if (Logger.MAIN.isEnabled) {
                android.util.Log.w(Logger.tag, "failed to flag $socialActivityId")
            }
        }
    }
}
