package flipboard.model

import flipboard.service.FlintOverrides

/** One HTTP request the app made, as the request log keeps it: when, what, and how it ended. */
class RequestLogEntry(
    val time: Long,
    val method: String,
    val url: String,
    val code: Int,
    val durationMillis: Long,
    val error: String? = null,
) {
    companion object {
        /** Whether [url] is a request to the ad server. */
        @JvmStatic
        fun isAdApiRequest(url: String): Boolean = url.startsWith(FlintOverrides.baseUrl)
    }
}
