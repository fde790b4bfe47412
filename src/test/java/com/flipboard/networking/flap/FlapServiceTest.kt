/*
 * Checks FlapService's Retrofit declarations against a MockWebServer: the query parameters it
 * builds, the form body and repeated query fields, how failures map to eithernet's ApiResult
 * kinds, and what buildBoardFeed makes of decoded board responses. The eithernet converter and
 * call adapter are added ahead of the JSON converter, so they handle the response first. Each
 * network test queues a canned response, calls the service and then inspects the recorded request
 * and the result.
 */
package com.flipboard.networking.flap

import com.flipboard.networking.flap.data.BoardRanking
import com.flipboard.networking.flap.data.SearchCategoriesResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.flipboard.networking.flap.response.BoardResponse
import com.slack.eithernet.ApiResult
import com.slack.eithernet.ApiResultCallAdapterFactory
import com.slack.eithernet.ApiResultConverterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FlapServiceTest {
    /**
     * ignoreUnknownKeys lets the canned bodies carry fields the data classes lack.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server.
     */
    private val server = MockWebServer()
    private lateinit var service: FlapService

    @Before
    fun setUp() {
        server.start()
        // The base URL is the mock server's root, so every service path resolves against it.
        service = Retrofit.Builder()
            .baseUrl(server.url("/"))
            .addConverterFactory(ApiResultConverterFactory)
            .addCallAdapterFactory(ApiResultCallAdapterFactory)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(FlapService::class.java)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun searchRequestAndSuccessBody() = runBlocking {
        // Queued before the call; MockWebServer serves queued responses in order.
        server.enqueue(MockResponse().setBody("""{"success":true,"categories":[{"searchResultItems":[{"id":"u1","title":"Ann","type":"profile"}]}]}"""))
        val result = service.querySections("cats", 50)

        // takeRequest blocks until the call's request has arrived, then returns it for inspection.
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        val url = request.requestUrl!!
        assertEquals("cats", url.queryParameter("q"))
        assertEquals("50", url.queryParameter("aggregate_result_count"))
        // Only "cats" and 50 were passed, so categories and nostream are fixed by the service
        // itself.
        assertEquals("medium2", url.queryParameter("categories"))
        assertEquals("true", url.queryParameter("nostream"))
        val value = (result as ApiResult.Success<SearchCategoriesResult>).value
        assertTrue(value.isSuccess)
        assertEquals("Ann", value.categories!!.single().searchResultItems!!.single().title)
    }

    @Test
    fun formPostSendsRepeatedFieldsAndApiFalseStaysSuccess() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"nope"}"""))
        // The list is sent as repeated "link" query parameters, apart from the form body.
        val result = service.shareWithComments("hi", "oid1", "mag", "http://a", "flipboard", "u", "m", listOf("l1", "l2"))

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        // Fields appear in parameter order, and the URL's colon and slashes are form-encoded.
        assertEquals("text=hi&oid=oid1&target=mag&url=http%3A%2F%2Fa", request.body.readUtf8())
        assertEquals(listOf("l1", "l2"), request.requestUrl!!.queryParameterValues("link"))
        // The transport worked, so the server's refusal is read from the body, not the result type.
        val value = (result as ApiResult.Success<StringFlapResult>).value
        assertFalse(value.isSuccess)
        assertEquals("nope", value.message)
    }

    @Test
    fun failuresMapToTheirKind() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(503))
        val http = service.reserveUrl()
        // A non-2xx status becomes HttpFailure and keeps the status code.
        assertEquals(503, (http as ApiResult.Failure.HttpFailure).code)

        server.enqueue(MockResponse().setBody("not json"))
        // A 200 whose body cannot be parsed becomes UnknownFailure instead of throwing.
        assertTrue(service.reserveUrl() is ApiResult.Failure.UnknownFailure)

        server.shutdown()
        // With the server stopped the connection fails, and that yields NetworkFailure.
        assertTrue(service.reserveUrl() is ApiResult.Failure.NetworkFailure)
    }

    @Test
    fun boardFeedRules() {
        // Splices extra fields into a single board result and returns what buildBoardFeed makes of
        // it, which may be null.
        fun board(extra: String) = json.decodeFromString(
            BoardResponse.serializer(),
            """{"results":[{"remoteid":"b1","feedType":"board","boardId":"B","version":3,$extra}]}"""
        ).results.single().buildBoardFeed()

        // The second subsection has no remoteid, and only s1 survives in the built feed.
        val built = board(""""subsections":[{"remoteid":"s1","feedType":"topic"},{"feedType":"topic"}],"filter":{"operation":"AND","filters":[{"operation":"NONE","values":["t"]}]}""")!!
        // A board with no ranking field gets personalized.
        assertEquals(BoardRanking.personalized, built.ranking)
        assertEquals(listOf("s1"), built.subsections.map { it.feedInfo.remoteId })
        assertEquals(listOf("t"), built.filter!!.filters!!.single().values)
        assertEquals(BoardRanking.age, board(""""ranking":"age"""")!!.ranking)
        // Ranking matching is case-sensitive: "Age" is not accepted, and the whole board builds to
        // null.
        assertNull(board(""""ranking":"Age""""))
        // A result whose feedType is not "board" builds to null.
        assertNull(json.decodeFromString(BoardResponse.serializer(), """{"results":[{"remoteid":"b1","feedType":"topic","boardId":"B","version":3}]}""").results.single().buildBoardFeed())
        // A body without a results field decodes to an empty list.
        assertTrue(json.decodeFromString(BoardResponse.serializer(), "{}").results.isEmpty())
    }
}
