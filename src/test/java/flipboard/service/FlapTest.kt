/*
 * Exercises the older API client Flap. It covers sign-in against the local test server and how
 * buildRequestUrl turns its argument list into query parameters. It also covers requests sent to a
 * MockWebServer holding one prepared reply. Because the client belongs to the shared
 * FlipboardManager.instance, those tests swap flap.baseUrl and restore it in finally. Callbacks
 * arrive asynchronously, so results come back through a latch or a blocking queue with a timeout.
 */
package flipboard.service

import flipboard.boxer.AppHarness
import flipboard.model.UserInfo
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The older client of the main API (`Flap`, part P10): its sign-in against the replacement server and its URL rule. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FlapTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /** Signs in through Flap.login and returns what its callback heard: the user id, or the error code and message. */
    private fun login(password: String): String {
        // The callback fires on another thread. The latch holds the test until either success or
        // failure has written heard, and 10 s without either fails the assert.
        val done = CountDownLatch(1)
        var heard = ""
        val flap = FlipboardManager.instance.flap
        flap.login(FlipboardManager.instance.currentUser, "sam", password, object : Flap.LoginCallback() {
            override fun onSuccess(result: UserInfo) { heard = "user ${result.userid}"; done.countDown() }
            override fun onFailure(errorCode: Int, loginError: Int, message: String) { heard = "$errorCode $message"; done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return heard
    }

    @Test
    fun signingInGivesTheAccountOrTheServersRefusal() {
        assertEquals("user 1001", login("sam-secret"))
        assertEquals("1101 The username or password you entered is incorrect.", login("wrong"))
    }

    @Test
    fun requestParametersFollowTheirGuardsAndListsRepeatTheirKey() {
        // Of these arguments only a=1 and the two d values reach the URL: b=2 and c, whose value
        // is null, do not. A list value repeats its key once per element, and spaces are encoded
        // as +. The path gets the current user id, here 0, and userid comes first in the query.
        val url = FlipboardManager.instance.flap.buildRequestUrl("/v1/social/share", null,
                "a", "1", java.lang.Boolean.FALSE, "b", "2", java.lang.Boolean.TRUE, "c", null, "d", listOf("x", "y z"))
        assertTrue(url, url.startsWith(server.baseUrl + "/v1/social/share/0?userid=0&"))
        assertTrue(url, url.endsWith("&a=1&d=x&d=y+z"))
    }

    @Test
    fun editingAMagazineSendsEachValueWithItsKey() {
        // One queued reply is enough because send makes a single request. The assertion reads the
        // URL the client actually sent.
        val api = MockWebServer().apply { enqueue(MockResponse().setBody("{\"success\":true}")) }
        val flap = FlipboardManager.instance.flap
        val baseUrl = flap.baseUrl
        flap.baseUrl = api.url("/").toString().trimEnd('/')
        try {
            flap.EditMagazineRequest(FlipboardManager.instance.currentUser).send("900", MagazineVisibility.publicMagazine,
                    "City Desk", "Local news", "news", false, object : Flap.ResultCallback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {}
                        override fun onError(message: String) {}
                    })
            val sent = api.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
            // Each edit goes out as repeated key and value parameters in matching order. Zipping
            // them pairs every value with its key, and the boolean is sent as the text "false".
            assertEquals(mapOf("magazineVisibility" to "public", "title" to "City Desk", "description" to "Local news",
                    "magazineContributorsCanInviteOthers" to "false", "magazineCategory" to "news"),
                    sent.queryParameterValues("key").zip(sent.queryParameterValues("value")).toMap())
        } finally {
            flap.baseUrl = baseUrl
            api.shutdown()
        }
    }
    /** Runs [block] with the client pointed at a server that gives [reply]. */
    private fun <R> against(reply: MockResponse, block: (Flap, MockWebServer) -> R): R {
        val api = MockWebServer().apply { enqueue(reply) }
        val flap = FlipboardManager.instance.flap
        val baseUrl = flap.baseUrl
        flap.baseUrl = api.url("/").toString().trimEnd('/')
        try {
            return block(flap, api)
        } finally {
            flap.baseUrl = baseUrl
            api.shutdown()
        }
    }

    /** What the request's callback heard, or "" when it heard nothing within 5 s. */
    private val heard = java.util.concurrent.LinkedBlockingQueue<String>()
    private fun heard() = heard.poll(5, TimeUnit.SECONDS) ?: ""
    /**
     * Both outcomes push a string onto the shared queue, so heard() returns the first result
     * whichever thread delivered it.
     */
    private fun <T> callback() = object : Flap.ResultCallback<T> {
        override fun onSuccess(result: T) { heard += "success" }
        override fun onError(message: String) { heard += "error $message" }
    }

    @Test
    fun savingAnItemTheServerRefusesReportsTheError() {
        val item = flipboard.model.FeedItem().apply { id = "i-1"; sourceURL = "https://example.com/a"; title = "A" }
        // A 500 reply reaches onError, with the HTTP status message appended to the client's fixed
        // prefix.
        assertEquals("error Unexpected response from flap: Server Error", against(MockResponse().setResponseCode(500)) { flap, _ ->
            flap.saveItem(FlipboardManager.instance.currentUser, "flipboard", item, callback()); heard()
        })
    }

    @Test
    fun aTokenLoginReplyThatDoesNotParseReportsAnError() {
        // A body that is not JSON parses to null, which the client reports through onError instead
        // of onSuccess.
        assertEquals("error Unexpected null response from flap", against(MockResponse().setBody("<html>")) { flap, _ ->
            flap.loginWithToken("twitter", "t-1", callback()); heard()
        })
    }

    @Test
    fun aServiceLoginGoesToTheServicesOwnEndpointPath() {
        // The service's authenticationEndPoint decides where the login is sent. The recorded
        // request path begins with that endpoint followed by a slash.
        val service = flipboard.model.ConfigService().apply { id = "readit"; authenticationEndPoint = "v1/users/readitLogin" }
        val path = against(MockResponse().setBody("{}")) { flap, api ->
            flap.XAuthLoginRequest(FlipboardManager.instance.currentUser, service).apply {
                userName = "sam"; password = "p"
                callback = object : Flap.LoginCallback() {
                    override fun onSuccess(result: UserInfo) {}
                    override fun onFailure(errorCode: Int, loginError: Int, message: String) {}
                }
            }.enqueue()
            // The callbacks do nothing, so the path of the one recorded request is the only result
            // read.
            api.takeRequest(10, TimeUnit.SECONDS)!!.path!!
        }
        assertTrue(path, path.startsWith("/v1/users/readitLogin/"))
    }
}
