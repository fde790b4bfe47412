/*
 * Runs the sign-in flow under Robolectric against the replacement server, and checks where the
 * token broadcast goes. The first test starts sign-in with Request.init and launches the web
 * activity that was started. It then fetches the page URL's redirect by hand, with redirects
 * turned off, and feeds that location to AuthorizationClient.shouldOverrideUrlLoading, the way the
 * WebView would. Observers registered before each step collect the messages that the assertions
 * check.
 */
package com.flipboard.data

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.gui.FDLWebViewActivity
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/**
 * Signing the library in: Request opens the sign-in page; the page's redirect back hands the code to Request,
 * which trades it for tokens at the server, and the page closes. A redirect with an error ends in ERROR.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInPageTest {
    /**
     * A getter, so each use asks ApplicationProvider again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** What the page's server answers at its URL: where it redirects to. */
    private fun redirectOf(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // With redirects off, the Location header is read rather than followed.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    @Test
    fun theRedirectWithACodeSignsInAndClosesThePage() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // Constructed only for what its constructor sets up; the object itself is not kept.
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val messages = ArrayList<Request.Message>()
        // This call starts the web activity, which the next lines read from the application's
        // shadow.
        val request = Request.init(context, "client-1", null, null, false, false, null, null)
        // Added before the redirect is handled, so the READY message is caught.
        request.addObserver { _, message, _ -> messages += message }

        val started = shadowOf(context).nextStartedActivity
        assertEquals(FDLWebViewActivity::class.java.name, started.component!!.className)
        val page = AppHarness.start(started)
        // The extra holds the full authorize URL the activity was started with.
        val url = started.getStringExtra("com.flipboard.fdl.URL")!!
        assertTrue("the page comes from the configured server: $url", url.startsWith(server.baseUrl + "/oauth/authorize?"))
        // The activity's first content child is the WebView, and lastLoadedUrl shows it loaded
        // exactly that URL.
        assertEquals(url, shadowOf(page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl)

        // The view is null: only the URL matters to the client here.
        AuthorizationClient.getInstance().shouldOverrideUrlLoading(null, redirectOf(url))
        // Lets the token exchange and the page's close run before the checks.
        AppHarness.settle()
        assertTrue(page.isFinishing)
        assertTrue(request.hasTokens())
        assertTrue(messages.toString(), Request.Message.READY in messages)

        // A redirect carrying an error reaches the observers as ERROR.
        val results = ArrayList<AuthorizationClient.AuthorizeMessage>()
        val observer = com.flipboard.util.Observer<Any, Any, Any> { _, message, _ -> results += message as AuthorizationClient.AuthorizeMessage }
        AuthorizationClient.getInstance().addObserver(observer)
        // No settle comes before the assert, so ERROR reaches the observer during this call.
        AuthorizationClient.getInstance().shouldOverrideUrlLoading(null, "fdl://authorize.redirect?error=access_denied")
        assertEquals(listOf(AuthorizationClient.AuthorizeMessage.ERROR), results)
    }

    @Test
    fun theTokenBroadcastGoesOnlyToThisApp() {
        com.flipboard.util.FDLUtil.sendTokenBroadcast(context, "a-1", null)
        // Setting a package on the intent limits delivery to that app; last() is the broadcast
        // just sent.
        assertEquals(context.packageName, shadowOf(context).broadcastIntents.last().`package`)
    }
}
