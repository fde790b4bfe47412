// Stand-in for the ad identity (ATS) SDK's HTTP client (the SDK is not served by any registry): plain GETs
// under a base URL over OkHttp. The SDK names its servers' hosts itself; [ApiClient.serverOverride] (a setting
// the start and the tests give) sends them to this machine's replacement server instead, under `/ats`.
package network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ApiClient(private val baseUrl: String) {

    /** The answer's status and body. */
    class Response(val code: Int, val body: String?) {
        val isSuccessful get() = code in 200..299
    }

    /** GETs [path] under the base URL with the [query] parameters that have a value. */
    fun get(path: String, query: Map<String, String?> = emptyMap()): Response {
        val url = resolve(path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) }
        }.build()
        client.newCall(Request.Builder().url(url).build()).execute().use {
            return Response(it.code, it.body?.string())
        }
    }

    private fun resolve(path: String): String {
        val base = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val override = serverOverride ?: return base
        return override.trimEnd('/') + "/ats" + base.substringAfter("://").let { "/" + it.substringAfter('/', "") }
    }

    companion object {
        /** The base URL of the server that answers in place of the SDK's hosts; null: the hosts themselves. */
        @Volatile
        var serverOverride: String? = null

        private val client = OkHttpClient()
    }
}
