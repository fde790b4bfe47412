package ads

import android.webkit.WebView

/**
 * The viewability measurement of a web ad whose creative embeds the Open Measurement script: the
 * session starts when the ad is shown, records its impression, and ends when the ad goes away.
 * The events are passed to the creative's own script, which does the measuring.
 */
class AdMeasurementSession private constructor(private val webView: WebView) : AdImpressionListener {
    var isStarted = false
        private set
    var isImpressionLogged = false
        private set
    var isEnded = false
        private set

    fun onStarted() {
        if (!isStarted && !isEnded) {
            isStarted = true
            notifyCreative("sessionStart")
        }
    }

    override fun onImpressionLogged() {
        if (isStarted && !isImpressionLogged) {
            isImpressionLogged = true
            notifyCreative("impression")
        }
    }

    fun onEnded() {
        if (isStarted && !isEnded) {
            isEnded = true
            notifyCreative("sessionFinish")
        }
    }

    private fun notifyCreative(event: String) {
        webView.post {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('omid', {detail: '$event'}));", null)
        }
    }

    companion object {
        @JvmStatic
        fun create(webView: WebView): AdMeasurementSession = AdMeasurementSession(webView)
    }
}
