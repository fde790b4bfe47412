package flipboard.util

import io.reactivex.rxjava3.functions.Consumer

/** A [Consumer] that handles the failure state of flagging content on Flipboard */
class FlagFailureHandler(private val socialActivityId: String?) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Logs only the id. The throwable itself is neither logged nor shown to the user.
        if (Logger.MAIN.isEnabled) {
            android.util.Log.w(Logger.tag, "failed to flag $socialActivityId")
        }
    }
}
