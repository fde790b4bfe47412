// Stand-in for the ad identity (ATS) SDK's envelope client (the SDK is not served by any registry): asks the
// envelope server for an envelope for the user's identifier hashes, or to refresh one, with the legal rule,
// the consent strings, the country and the app id.
package envelopes

import ats.helper.AtsSdkHolder
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import network.ApiClient
import utils.ConsentCache

internal open class EnvelopeNetworkSource(
    private val apiClient: ApiClient,
    private val configRepository: AtsSdkHolder?,
    private val consentCache: ConsentCache?,
) {
    open suspend fun fetchEnvelope(
        sha1: String?, sha256: String?, md5: String?, customId: String?, it: Int,
        legalRule: LegalRule?, geolocation: Geolocation?, applicationId: String?,
    ): Envelope? = request("envelope", mapOf("sha1" to sha1, "sha256" to sha256, "md5" to md5, "cid" to customId, "it" to it.toString()),
        legalRule, geolocation, applicationId)

    open suspend fun refreshEnvelope(
        envelope: Envelope?, legalRule: LegalRule?, geolocation: Geolocation?, applicationId: String?,
    ): Envelope? = envelope?.envelope?.let { request("envelope/refresh", mapOf("envelope" to it), legalRule, geolocation, applicationId) }

    /** The envelope the server answers with; null when it refuses or cannot be reached. */
    private fun request(path: String, query: Map<String, String?>, legalRule: LegalRule?, geolocation: Geolocation?, applicationId: String?): Envelope? {
        val answer = runCatching {
            apiClient.get(path, query + mapOf(
                "legal" to legalRule?.name, "gdpr" to consentCache?.tcfString(), "usp" to consentCache?.ccpaString(),
                "country" to geolocation?.country, "appId" to applicationId,
            ))
        }.getOrNull()
        if (answer?.isSuccessful != true || answer.body == null) return null
        return AtsSdkHolder.json.decodeFromString(Envelope.serializer(), answer.body).takeIf { it.envelope != null }
    }
}
