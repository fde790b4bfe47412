/*
 * Runs an ad's HTML inside a full-size web view and answers the ad's `mraid` calls natively.
 * Callers set the handlers and supported features first, then call loadScript, which puts the
 * `mraid` object ahead of the ad's markup. When the page finishes, the native side moves the state
 * to 'default', fires 'ready' and calls the loaded handler. Script calls reach Bridge on a thread
 * other than the main one, and each is posted to the view's thread. There, open sends a URL to a
 * handler, while expand and close flip the expanded flag, push the new state into `mraid` and call
 * their handler. A handler that was never set makes its request do nothing.
 */
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * Runs an MRAID ad: the ad's script in a web view, with the `mraid` object the script talks to.
 * The script's requests (open a page, call, text, play a video, expand, close) come to the native
 * handlers set here; telephone and SMS links are handled only when listed in the supported
 * features.
 */
@SuppressLint("SetJavaScriptEnabled")
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * mraidName is the string the ad passes to mraid.supports, and Bridge.supports compares
     * against it. TEL and SMS also decide whether open handles tel: and sms: links.
     */
    enum class Feature(val mraidName: String) {
        SMS("sms"),
        TEL("tel"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo"),
    }

    val webView: WebView = WebView(context)

    /**
     * Stays empty until setSupportedFeatures is called, so by default supports answers false for
     * every name and tel/sms links are dropped.
     */
    private var features: List<Feature> = emptyList()
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    /**
     * Only changed on the view's thread, by posted bridge calls and by close, so a repeated expand
     * or close never fires its handler twice.
     */
    private var expanded = false

    /** Whether the ad's own measurement script came embedded in it. */
    var isMeasurementPreembedded = false
        private set

    init {
        addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.settings.javaScriptEnabled = true
        // "mraidBridge" must match the global that MRAID_JS calls; renaming only one side breaks
        // every mraid request.
        webView.addJavascriptInterface(Bridge(), "mraidBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every page finish, so the state goes from 'loading' to 'default' (firing
                // stateChange) before 'ready' reaches listeners the ad registered while loading.
                view.evaluateJavascript("mraid._setState('default'); mraid._fire('ready');", null)
                onLoaded?.invoke()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true keeps the web view from following any link itself. A followed
                // link is handled only by open, so it is dropped when no handler is set.
                open(request.url.toString())
                return true
            }
        }
    }

    fun setUserAgentFormatter(formatter: (String) -> String) {
        // The formatter receives the current agent string, or "" when the web view reports none.
        webView.settings.userAgentString = formatter(webView.settings.userAgentString ?: "")
    }

    fun setSupportedFeatures(features: List<Feature>) {
        this.features = features
    }

    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) {
        openBrowser = handler
    }

    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) {
        callTel = handler
    }

    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) {
        sendSms = handler
    }

    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) {
        playVideo = handler
    }

    fun setMraidViewLoaded(handler: () -> Unit) {
        onLoaded = handler
    }

    fun setMraidViewExpanded(handler: () -> Unit) {
        onExpanded = handler
    }

    fun setMraidViewClosed(handler: () -> Unit) {
        onClosed = handler
    }

    /** Loads the ad's [script] (its HTML) after the `mraid` object it expects. */
    fun loadScript(script: String, measurementPreembedded: Boolean) {
        isMeasurementPreembedded = measurementPreembedded
        // The `mraid` script sits in the head, so window.mraid exists before any script in the
        // ad's body runs.
        val html = "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<script>$MRAID_JS</script></head><body style=\"margin:0;padding:0\">$script</body></html>"
        // The page is given this fixed origin, which relative URLs in the ad resolve against.
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null)
    }

    /** Returns an expanded ad to its place in the feed; does nothing when it is not expanded. */
    fun close() {
        // A close from the ad while it is inline does nothing and calls no handler.
        if (!expanded) {
            return
        }
        expanded = false
        webView.evaluateJavascript("mraid._setState('default');", null)
        onClosed?.invoke()
    }

    /** Stops the ad: its page stops loading and its scripts and media pause. */
    fun stop() {
        webView.stopLoading()
        webView.onPause()
    }

    private fun open(url: String) {
        when {
            // A tel: link needs both TEL listed and a handler; otherwise it is dropped rather than
            // sent to the browser. For example, with features empty, "tel:5551234" does nothing.
            url.startsWith("tel:") -> if (Feature.TEL in features) callTel?.invoke(url)
            url.startsWith("sms:") || url.startsWith("smsto:") -> if (Feature.SMS in features) sendSms?.invoke(url)
            else -> openBrowser?.invoke(url)
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun open(url: String) {
            // Bridge methods are called off the main thread, so each one posts its work before
            // touching the handlers, the flag or the web view.
            post { this@MraidView.open(url) }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            post { playVideo?.invoke(url) }
        }

        @JavascriptInterface
        fun expand() {
            post {
                // A second expand while already expanded is ignored.
                if (!expanded) {
                    expanded = true
                    webView.evaluateJavascript("mraid._setState('expanded');", null)
                    onExpanded?.invoke()
                }
            }
        }

        @JavascriptInterface
        fun close() {
            post { this@MraidView.close() }
        }

        @JavascriptInterface
        fun supports(feature: String): Boolean = features.any { it.mraidName == feature }
    }

    companion object {
        private const val BASE_URL = "https://ad.flipboard.com/"

        /** The `mraid` object of the MRAID 2 interface, forwarding the ad's requests to [Bridge]. */
        private const val MRAID_JS = """
window.mraid = {
  _state: 'loading', _listeners: {},
  _setState: function(s) { this._state = s; this._fire('stateChange', s); },
  _fire: function(e, a) { (this._listeners[e] || []).slice().forEach(function(f) { f(a); }); },
  getVersion: function() { return '2.0'; },
  getState: function() { return this._state; },
  getPlacementType: function() { return 'inline'; },
  isViewable: function() { return true; },
  addEventListener: function(e, f) { (this._listeners[e] = this._listeners[e] || []).push(f); },
  removeEventListener: function(e, f) { var l = this._listeners[e] || []; var i = l.indexOf(f); if (i >= 0) l.splice(i, 1); },
  supports: function(f) { return mraidBridge.supports(f); },
  open: function(u) { mraidBridge.open(u); },
  playVideo: function(u) { mraidBridge.playVideo(u); },
  expand: function() { mraidBridge.expand(); },
  close: function() { mraidBridge.close(); }
};
"""
    }
}
