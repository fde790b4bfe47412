package app.verification

import android.content.Context
import android.view.View
import ads.AdImpressionListener

/**
 * Stand-in for the viewability verification of a native ad by outside measurement vendors (the
 * Open Measurement SDK that would run the vendors' scripts is not served). It keeps the session
 * the app drives, over the ad's view and the vendors' script URLs: begun, impression recorded,
 * ended. No script is run and nothing is reported to the vendors.
 */
class VerificationTracker private constructor(val adView: View, val scriptUrls: List<String>) : AdImpressionListener {
    var isSessionBegun = false
        private set
    var isImpressionRecorded = false
        private set
    var isSessionEnded = false
        private set

    fun onSessionBegin() {
        if (!isSessionBegun && !isSessionEnded) {
            isSessionBegun = true
        }
    }

    /** The impression counts only inside a running session, once. */
    override fun onImpressionLogged() {
        if (isSessionBegun && !isSessionEnded) {
            isImpressionRecorded = true
        }
    }

    fun onSessionEnd() {
        if (isSessionBegun) {
            isSessionEnded = true
        }
    }

    object VerificationTrackerFactory {
        @Suppress("UNUSED_PARAMETER")
        fun create(adView: View, context: Context, scriptUrls: List<String>): VerificationTracker =
            VerificationTracker(adView, scriptUrls)
    }
}
