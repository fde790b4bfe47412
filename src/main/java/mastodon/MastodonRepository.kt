/*
 * Checks a Mastodon host through the inherited fetchInstance and, when it answers, stores the
 * trimmed host under one settings key that getInstance reads back. Every failed check is sorted
 * into one of three Error kinds.
 */
package mastodon

import activitypub.InstanceClient
import api.ApiError
import api.ApiResult
import flipboard.service.PreferencesStore
import java.net.HttpURLConnection

/** The Mastodon instance the user connects: checks a host and keeps the one that answered. */
class MastodonRepository : InstanceClient() {
    sealed class Error {
        object Connection : Error()
        object NoInstance : Error()
        object Unknown : Error()
    }

    sealed class Result {
        data class Success(val host: String) : Result()
        data class Failure(val error: Error) : Result()
    }

    /** The host of the instance connected last, if any. */
    fun getInstance(): String? = PreferencesStore.getSettingsPreferences().getString(KEY_INSTANCE, null)

    fun verifyHost(host: String): Result = when (val result = fetchInstance(host)) {
        is ApiResult.Success -> {
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // getInstance returns this host right after.
            PreferencesStore.getSettingsPreferences().edit().putString(KEY_INSTANCE, host.trim()).apply()
            Result.Success(host.trim())
        }
        is ApiResult.Error -> Result.Failure(
            when {
                // The 404 test comes first, so a not-found failure counts as NoInstance whatever
                // its error is; any other error result is Unknown.
                result is ApiResult.Failure && result.code == HttpURLConnection.HTTP_NOT_FOUND -> Error.NoInstance
                result is ApiResult.Failure && result.error is ApiError.NetworkError -> Error.Connection
                else -> Error.Unknown
            }
        )
    }

    private companion object {
        const val KEY_INSTANCE = "mastodon_instance"
    }
}
