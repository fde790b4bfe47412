package flipboard.io

import app.json.JsonHelper
import com.flipboard.util.Log
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches a feed in one piece (a `stream` of items) and reads its items; a failed fetch gives none. */
object FeedItemParser {
    private val client by lazy { OkHttpClient() }

    /** Blocks while fetching: call off the main thread. */
    @JvmStatic
    fun parse(url: String): List<FeedItem> = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) emptyList()
            else JsonHelper.fromJson(response.body?.string(), FeedItemStream::class.java)?.stream.orEmpty()
        }
    } catch (e: Exception) {
        Log.main.error(e)
        emptyList()
    }
}
