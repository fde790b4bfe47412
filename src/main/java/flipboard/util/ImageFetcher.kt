package flipboard.util

import android.content.Context
import android.util.Pair
import app.rx.ValueHolder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/**
 * Downloads image data over the image HTTP client of [ImageManager], whose disk cache keeps what
 * it fetched.
 */
object ImageFetcher {

    /**
     * Returns the folder [name] in the external cache folder when [preferExternal] is set and one
     * is mounted, otherwise in the internal cache folder. The folder is created if missing.
     */
    @JvmStatic
    fun createCacheDir(context: Context, name: String, preferExternal: Boolean): File {
        val base = (if (preferExternal) context.externalCacheDir else null) ?: context.cacheDir
        val dir = File(base, name)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * True when the client's cache can answer for [url] without going to the network.
     */
    @JvmStatic
    fun existsInCache(url: String, client: OkHttpClient): Boolean {
        val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()
        return try {
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Downloads [url] on the IO scheduler and emits its body; the subscriber must close it.
     * A response other than 2xx ends the stream with an IOException.
     */
    @JvmStatic
    fun fetchFile(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.fromCallable { openBody(url, client) }.subscribeOn(Schedulers.io())
    }

    /**
     * Downloads [url] on the IO scheduler and emits its bytes with their mime type ("" when the
     * server named none).
     */
    @JvmStatic
    fun fetchBytes(url: String, client: OkHttpClient): Observable<ValueHolder<Pair<ByteArray, String>>> {
        return Observable.fromCallable {
            val bytesAndMime = readBytes(url, client)
            ValueHolder(Pair(bytesAndMime.first, bytesAndMime.second?.toString() ?: ""))
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Downloads [url] on the calling thread; null when the request fails.
     */
    @JvmStatic
    fun getBytesAndMime(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        return try {
            readBytes(url, client)
        } catch (e: IOException) {
            null
        }
    }

    private fun readBytes(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?> {
        return openBody(url, client).use { body -> Pair(body.bytes(), body.contentType()) }
    }

    private fun openBody(url: String, client: OkHttpClient): ResponseBody {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        val body = response.body
        if (!response.isSuccessful || body == null) {
            response.close()
            throw IOException("HTTP " + response.code + " for " + url)
        }
        return body
    }
}
