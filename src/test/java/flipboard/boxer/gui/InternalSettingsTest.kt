package flipboard.boxer.gui

import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.Intent
import android.preference.EditTextPreference
import flipboard.boxer.AppHarness
import flipboard.boxer.settings.FeedManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The internal settings of the older briefing (issue 19): the server URL setting moves the briefing client's calls. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class InternalSettingsTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    private val shown = mutableListOf<android.app.Activity>()

    private fun opened(activity: android.app.Activity) = activity.also { shown += it }

    @After
    fun tearDown() {
        shown.forEach { a -> a.window.decorView.takeIf { it.isAttachedToWindow }?.let { a.windowManager.removeViewImmediate(it) } }
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.unpointApp()
    }

    @Suppress("DEPRECATION")
    @Test
    fun theServerUrlSettingChangesWhereTheBriefingClientCalls() {
        val activity = opened(AppHarness.start(Intent(RuntimeEnvironment.getApplication(), InternalSettingsActivity::class.java)))
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as InternalSettingsFragment
        val apiServer = fragment.findPreference("apiserver_baseurl") as EditTextPreference
        assertEquals(server.baseUrl, apiServer.summary)

        // another server, on another port, that only notes what it is asked
        val asked = java.util.Collections.synchronizedList(ArrayList<String>())
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> asked += exchange.requestURI.path; exchange.sendResponseHeaders(404, -1); exchange.close() }
            start()
        }
        try {
            val moved = "http://127.0.0.1:${other.address.port}/"
            apiServer.text = moved
            assertEquals(moved, apiServer.summary)
            val before = server.requestLog.size
            FeedManager.getInstance().requestUpdate(true)
            AppHarness.settle(2000)
            // the briefing client's calls (its sign-in, if it has none yet, then the feed) go to the other server, none to the first
            assertTrue(asked.toString(), asked.any { it.startsWith("/oauth/") || it.startsWith("/briefing/") })
            assertTrue(server.requestLog.drop(before).none { it.contains("/oauth/") || it.contains("/briefing/") })
        } finally {
            other.stop(0)
        }

        // a malformed URL is dropped: the clients call the default again
        apiServer.text = "not a url"
        assertEquals(server.baseUrl, apiServer.summary)

        // an ad override shows as set; a blank one is removed rather than kept
        val adOverride = fragment.findPreference("ad_override") as EditTextPreference
        adOverride.text = "campaign-7"
        assertEquals("campaign-7", adOverride.summary)
        adOverride.text = "  "
        assertEquals(null, adOverride.summary)
        assertFalse(adOverride.sharedPreferences.contains("ad_override"))
    }
}
