/*
 * Checks ImageFetcher against a local MockWebServer through an OkHttpClient with a disk cache and
 * ImageNetworkInterceptor. A fetched image lands in the cache even though the server sent no
 * caching headers. Failed downloads give an error or null and leave nothing cached. Each test gets
 * a fresh server and a fresh cache folder.
 */
package flipboard.util

import ads.ImageNetworkInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageFetcherTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: MockWebServer
    private lateinit var client: OkHttpClient
    /**
     * Body bytes that the tests compare against; nothing parses them as an image.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @Before
    fun setUp() {
        server = MockWebServer()
        server.start()
        // A 1 MiB cache in the temporary folder. The interceptor is added as a network interceptor
        // so it can alter responses before the cache stores them.
        client = OkHttpClient.Builder()
            .cache(Cache(folder.newFolder("images"), 1024 * 1024))
            .apply { networkInterceptors().add(ImageNetworkInterceptor()) }
            .build()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun image() = MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))

    @Test
    fun fetchedImageIsKeptInTheCacheEvenWithoutCacheHeaders() {
        server.enqueue(image())
        val url = server.url("/a.png").toString()
        assertFalse(ImageFetcher.existsInCache(url, client))

        val result = ImageFetcher.fetchBytes(url, client).blockingFirst().value
        assertArrayEquals(png, result.first)
        assertEquals("image/png", result.second)

        // The interceptor made the response cacheable, so the cache answers without the server.
        assertTrue(ImageFetcher.existsInCache(url, client))
        val again = ImageFetcher.getBytesAndMime(url, client)!!
        assertArrayEquals(png, again.first)
        // Only one request reached the server, so the second read came from the cache.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun failedDownloadsEndInErrorOrNull() {
        // Two failures are queued, one for fetchFile and one for getBytesAndMime, because neither
        // call can be answered from the cache.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))
        val url = server.url("/missing.png").toString()
        ImageFetcher.fetchFile(url, client).test().await().assertError(java.io.IOException::class.java)
        assertNull(ImageFetcher.getBytesAndMime(url, client))
        // Error responses were not stored, so the cache check is still false.
        assertFalse(ImageFetcher.existsInCache(url, client))
    }
}
