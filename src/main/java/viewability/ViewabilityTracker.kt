package viewability

import android.graphics.Rect
import android.util.Log
import android.view.View

/**
 * Measures the viewability of an ad drawn in [adView] (a pre-embedded web ad): between [startTracking] and
 * [stopTracking] it records whether the ad was on screen when its impression came, and how long it was tracked.
 */
class ViewabilityTracker private constructor(private val adView: View) {
    var isTracking = false
        private set
    var impressionRecorded = false
        private set
    /** Whether at least half of the ad was on screen when its impression was recorded. */
    var viewableAtImpression = false
        private set
    private var startedAt = 0L
    var trackedMillis = 0L
        private set

    fun startTracking() {
        if (isTracking) return
        isTracking = true
        startedAt = System.currentTimeMillis()
    }

    /** Records the ad's impression once, with whether it was viewable then. */
    fun recordImpression() {
        if (impressionRecorded) return
        impressionRecorded = true
        viewableAtImpression = isViewable()
        Log.d(TAG, "impression, viewable=$viewableAtImpression")
    }

    fun stopTracking() {
        if (!isTracking) return
        isTracking = false
        trackedMillis += System.currentTimeMillis() - startedAt
        Log.d(TAG, "tracking stopped after $trackedMillis ms")
    }

    private fun isViewable(): Boolean {
        if (!adView.isShown || adView.width == 0 || adView.height == 0) return false
        val visible = Rect()
        if (!adView.getGlobalVisibleRect(visible)) return false
        return visible.width().toLong() * visible.height() * 2 >= adView.width.toLong() * adView.height
    }

    companion object {
        private const val TAG = "ViewabilityTracker"

        @JvmStatic
        fun create(adView: View): ViewabilityTracker = ViewabilityTracker(adView)
    }
}
