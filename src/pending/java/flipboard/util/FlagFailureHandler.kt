package flipboard.util

import bo.g_2

/** A [g_2] that handles the failure state of flagging content on Flipboard */
class FlagFailureHandler(private val socialActivityId: String?) : g_2<Throwable> {
    override fun accept(t: Throwable) {
        val socialActivityId = socialActivityId
        // Logs only the id. The throwable itself is neither logged nor shown to the user.
        if (Logger.MAIN.isEnabled) {
            android.util.Log.w(Logger.getDefaultTag(), "failed to flag $socialActivityId")
        }
    }
}
