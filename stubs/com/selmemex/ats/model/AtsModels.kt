// Stand-in for the ad identity (ATS) SDK's models (the SDK is not served by any registry): the start
// configuration, identifiers, envelopes, the placement configuration read from the config server, and
// the SDK's states, events and legal rules.
package com.selmemex.ats.model

import ats.helper.AtsError
import kotlinx.serialization.Serializable

/** What the app starts the SDK with: the placement (configuration id), its api key, test mode, file logging. */
data class LRAtsConfiguration(
    val configurationId: String?,
    val apiKey: String? = null,
    val isTestMode: Boolean = false,
    val logToFileEnabled: Boolean? = false,
)

enum class SdkStatus { NOT_INITIALIZED, LOADING, READY, ERROR, DISABLED }

enum class LREvent { LOADING, READY, DISABLED, RESET, SHOULD_SYNCHRONIZE, SYNC_FULL, SYNC_PARTIAL, SYNC_ERROR }

enum class BloomFilterSyncStatus { FULL, PARTIAL, ERROR }

enum class DealIDStatus { FULL, PARTIAL, OFFLINE, ERROR }

enum class LegalRule(val logMessage: String) {
    GDPR("GDPR (IAB TCF)"), GPP("GPP (US)"), USP1("CCPA (US privacy string)"), NONE("no legal rule"),
}

class ValidationResult(val isValid: Boolean, val error: AtsError? = null)

/** A user identifier an envelope is asked for: hashes of an email or a phone number, or a custom id. */
sealed class LRIdentifierData {
    protected abstract fun values(): List<String?>

    /** Valid when at least one of its values is given. */
    fun isValid(): ValidationResult =
        if (values().any { !it.isNullOrEmpty() }) ValidationResult(true)
        else ValidationResult(false, AtsError("All identifiers provided are null or empty"))
}

data class LREmailIdentifier(val sha1: String? = null, val sha256: String? = null, val md5: String? = null) : LRIdentifierData() {
    override fun values() = listOf(sha1, sha256, md5)
}

data class LRPhoneIdentifier(val sha1: String?) : LRIdentifierData() {
    override fun values() = listOf(sha1)
}

data class LRCustomIdentifier(val customId: String?) : LRIdentifierData() {
    override fun values() = listOf(customId)
}

/** The identity envelopes the envelope server issued (the plain one and the ones for partners 24 and 25). */
@Serializable
data class Envelope(val envelope: String?, val envelope24: String? = null, val envelope25: String? = null)

/** An envelope as stored on the device, with when it was made and last refreshed (epoch ms). */
data class EnvelopeData(
    val userId: String?,
    val envelope: String?,
    val envelope24: String?,
    val envelope25: String?,
    val lastRefreshTime: Long?,
    val createdAt: Long?,
) {
    var id: Long = 0
}

@Serializable
data class Geolocation(val country: String? = null, val region: String? = null)

/** The placement's configuration the config server hands out (and the device stores). */
@Serializable
data class Configuration(
    val isPlacementApproved: Boolean = false,
    val isLoggingEnabled: Boolean = false,
    val atsEnabledCountries: List<String>? = null,
    val geoTargeting: GeoTargeting? = null,
    val envelope: EnvelopeSettings? = null,
    val syncConfiguration: SyncConfiguration? = null,
)

@Serializable
data class GeoTargeting(val gdpr: GeoRule? = null, val ccpa: GeoRule? = null)

@Serializable
data class GeoRule(val allCountries: Boolean? = null, val countries: List<String>? = null)

@Serializable
data class EnvelopeSettings(val minimumRefreshTime: Long? = null, val expirationTime: Long? = null)

@Serializable
data class SyncConfiguration(val isAutomaticSyncEnabled: Boolean = false)
