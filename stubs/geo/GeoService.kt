// Stand-in for the ad identity (ATS) SDK's geolocation client (the SDK is not served by any registry): asks the
// geolocation server where this device is and keeps the answer.
package geo

import com.selmemex.ats.model.Geolocation
import network.ApiClient

internal open class GeoService(private val apiClient: ApiClient) {
    @Volatile
    private var geolocation: Geolocation? = null

    /** The last location the server gave, if any. */
    fun getGeolocation(): Geolocation? = geolocation

    open suspend fun fetchGeolocation(): Geolocation? {
        val answer = runCatching { apiClient.get("geo") }.getOrNull()
        if (answer?.isSuccessful == true && answer.body != null) {
            geolocation = ats.helper.AtsSdkHolder.json.decodeFromString(Geolocation.serializer(), answer.body)
        }
        return geolocation
    }
}
