package app.verification

import android.content.Context
import android.view.View
import ads.AdImpressionListener
import app.video.AdPlaybackListener

/**
 * Stand-in for the viewability verification of a native ad by outside measurement vendors (the
 * Open Measurement SDK that would run the vendors' scripts is not served). It keeps the session
 * the app drives, over the ad's view and the vendors' script URLs: begun, impression recorded,
 * ended. No script is run and nothing is reported to the vendors.
 */
class VerificationTracker private constructor(val adView: View, val scriptUrls: List<String>) : AdImpressionListener, AdPlaybackListener {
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

    /** Whether the ad's media has loaded (a video buffered whole). */
    var mediaLoaded = false
        private set

    fun setLoaded(loaded: Boolean) {
        mediaLoaded = loaded
    }

    /** The video playback events the session was told, in order (start, quartiles, complete, expand). */
    val playbackEvents = mutableListOf<String>()

    override fun onStart(duration: Float, pixelScale: Float) { playbackEvents += "start" }
    override fun onImpression() = onImpressionLogged()
    override fun onFirstQuartile() { playbackEvents += "firstQuartile" }
    override fun onMidpoint() { playbackEvents += "midpoint" }
    override fun onThirdQuartile() { playbackEvents += "thirdQuartile" }
    override fun onComplete() { playbackEvents += "complete" }
    override fun onExpand() { playbackEvents += "expand" }

    /** A new showing of the ad: its impression and playback count again in the running session. */
    fun reset() {
        isImpressionRecorded = false
        playbackEvents.clear()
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
