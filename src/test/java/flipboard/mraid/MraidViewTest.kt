/*
 * Checks how MraidView routes links and handles close under Robolectric. A stub WebResourceRequest
 * goes straight to the view's WebViewClient, and the handlers set on the view record what they
 * receive in a list. Call order matters: the first test sets the supported features partway
 * through, and that changes how the same tel: link is routed.
 */
package flipboard.mraid

import android.app.Application
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MraidViewTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Builds a main-frame GET request for the given URL. The other members return fixed values so
     * that shouldOverrideUrlLoading can be called without a real page load.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun linksGoToTheirHandlerAndPhoneLinksOnlyWhenSupported() {
        val view = MraidView(context)
        val opened = ArrayList<String>()
        view.setMraidNativeFeatureOpenBrowser { opened.add("browser $it") }
        view.setMraidNativeFeatureCallTel { opened.add("tel $it") }
        view.setMraidNativeFeatureSendSms { opened.add("sms $it") }
        val client = view.webView.webViewClient

        // This first tel: link comes before TEL is supported, so no handler records it. The https
        // link goes to the browser handler. Once TEL is set, tel:123 reaches the tel handler.
        // sms:456 is still dropped because SMS is not in the supported list, so the list ends with
        // exactly two entries.
        client.shouldOverrideUrlLoading(view.webView, request("tel:123"))
        client.shouldOverrideUrlLoading(view.webView, request("https://example.com/a"))
        view.setSupportedFeatures(listOf(MraidView.Feature.TEL))
        client.shouldOverrideUrlLoading(view.webView, request("tel:123"))
        client.shouldOverrideUrlLoading(view.webView, request("sms:456"))

        assertEquals(listOf("browser https://example.com/a", "tel tel:123"), opened)
    }

    @Test
    fun closingAnAdThatIsNotExpandedDoesNothing() {
        val view = MraidView(context)
        var closed = 0
        view.setMraidViewClosed { closed++ }
        // The view was never expanded, so close must not fire the closed callback and the count
        // stays 0.
        view.close()
        assertEquals(0, closed)
    }
}
