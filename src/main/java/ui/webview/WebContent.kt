package ui.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A WebView that shows [url], loading it again whenever [url] changes. [onWebViewCreated] gets the
 * view once it exists. [onUrlChange] reports each page that starts loading; [onSearchChange]
 * reports an address that changes without a new load (in-page navigation, as a page's own search
 * does).
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebContent(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlChange: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    private var loading: String? = null

                    override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
                        loading = pageUrl
                        onUrlChange(pageUrl)
                    }

                    override fun doUpdateVisitedHistory(view: WebView, pageUrl: String, isReload: Boolean) {
                        if (pageUrl != loading) onSearchChange(pageUrl)
                        loading = null
                    }
                }
                onWebViewCreated(this)
                tag = url
                loadUrl(url)
            }
        },
        // The tag holds the address last asked for, so pages the user opens from there are kept.
        update = { webView ->
            if (webView.tag != url) {
                webView.tag = url
                webView.loadUrl(url)
            }
        },
    )
}
