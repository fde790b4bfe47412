/*
 * Feeds a reader page in a WebView: after each page load the bound document is passed as JSON to
 * the page's loadDocument function, and link taps are posted on a shared bus instead of
 * navigating.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.rx.EventBus
import flipboard.model.ReaderDocument
import app.json.toJson

class ReaderWebViewClient(private val context: Context) : WebViewClient() {

    companion object {
        val events: EventBus<ArticleUrl> = EventBus()
    }

    /**
     * Must be set before the first page finishes loading, or onPageFinished throws.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        // Send the document to the web view
        (readerDocument.payload?.document).toJson().let { script ->
            view.evaluateJavascript("loadDocument($script)", null)
        }
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Send the url to the event bus
        request.url.toString().let { url ->
            events.post(ArticleUrl(url))
        }
        return true
    }

}
