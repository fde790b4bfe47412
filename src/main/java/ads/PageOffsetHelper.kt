package ads

import android.os.SystemClock

/**
 * Times how long an ad's page is shown: when the page becomes active the impression is tracked,
 * and when it stops being active the time it was shown (in milliseconds) is reported.
 */
class PageOffsetHelper(private val listener: ImpressionListener) {

    interface ImpressionListener {
        fun trackImpression()

        fun onImpressionEnded(time: Long)
    }

    private var activeSince = -1L

    fun onPageOffsetChange(active: Boolean) {
        if (active && activeSince < 0) {
            activeSince = SystemClock.elapsedRealtime()
            listener.trackImpression()
        } else if (!active && activeSince >= 0) {
            val shown = SystemClock.elapsedRealtime() - activeSince
            activeSince = -1L
            listener.onImpressionEnded(shown)
        }
    }
}
