package activitypub

import api.ApiError
import api.ApiResult
import flipboard.service.PreferencesStore
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/** Why an instance could not be chosen. */
enum class VerifyError { NONE, NO_INSTANCE, CONNECTION, UNKNOWN }

/** The state of the instance entry screen. */
data class EmbeddedItem(
    val isLoading: Boolean = false,
    val error: VerifyError = VerifyError.NONE,
    val errorMessage: String? = null,
)

/** What an ActivityPub server says of itself at /api/v1/instance. */
data class InstanceInfo(val domain: String, val title: String?)

/**
 * Asks the host of an ActivityPub server (Mastodon and Pixelfed both answer the Mastodon API) what it is. The hosts
 * are reached at https://<host>, or through the server the setting "pref_key_activitypub_base_url_override" names
 * (as <override>/<host>/...).
 */
open class InstanceClient(private val client: OkHttpClient = OkHttpClient()) {
    private fun baseUrl(host: String): String {
        val override = runCatching { PreferencesStore.getSettingsPreferences().getString("pref_key_activitypub_base_url_override", null) }.getOrNull()
        return if (override != null) override.trimEnd('/') + "/" + host else "https://$host"
    }

    fun fetchInstance(host: String): ApiResult<InstanceInfo> = try {
        client.newCall(Request.Builder().url(baseUrl(host.trim()) + "/api/v1/instance").build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                val json = JSONObject(body)
                ApiResult.Success(InstanceInfo(json.optString("uri", host), json.optString("title").ifEmpty { null }))
            } else {
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull()?.ifEmpty { null }
                ApiResult.Failure(ApiError.Unknown(message ?: "HTTP ${response.code}"), response.code)
            }
        }
    } catch (e: IOException) {
        ApiResult.Failure(ApiError.NetworkError(e.message))
    } catch (e: Exception) {
        ApiResult.Failure(ApiError.Unknown(e.message))
    }
}

class PixelfedRepository : InstanceClient()
