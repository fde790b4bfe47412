package flipboard.util

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view client of FLWebView: keeps whether a page is loading and which page was last
 * finished.
 */
open class FlipStatus : WebViewClient() {
    var isLoading = false
        private set
    var lastFinishedUrl: String? = null
        private set

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        isLoading = true
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        isLoading = false
        lastFinishedUrl = url
        super.onPageFinished(view, url)
    }
}
