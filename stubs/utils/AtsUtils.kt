// Stand-in for the ad identity (ATS) SDK's helpers (the SDK is not served by any registry): the network check,
// the consent keys and rules (IAB TCF for GDPR, the US privacy string for CCPA, GPP) and the log settings.
package utils

import android.net.ConnectivityManager
import com.selmemex.ats.model.Geolocation
import preferences.PreferenceStore
import java.io.File

class ConnectivityChecker(private val connectivityManager: ConnectivityManager?) {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager?.activeNetworkInfo?.isConnected == true
}

/** The consent strings sent along with envelope requests, as stored now. */
class ConsentCache(private val preferenceStore: PreferenceStore?) {
    fun tcfString(): String? = preferenceStore?.getTcfString()
    fun ccpaString(): String? = preferenceStore?.getCcpaString()
}

object ConsentKeys {
    /** The keys under which a consent tool stores the user's choices (default preferences). */
    enum class ConsentKeyName(val value: String) {
        IAB_CCPA_KEY("IABUSPrivacy_String"),
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),
        IABGPP_STRING_KEY("IABGPP_HDR_GppString"),
    }

    /** What the SDK keeps of its own (its preferences); a reset removes them. */
    enum class ConsentKeyType(val value: String) {
        LAST_CONFIG_FETCH_TIME("ats_last_config_fetch_time"),
    }

    fun keys(): List<String> = ConsentKeyName.values().map { it.value }
}

/** The consent rules: GDPR needs the SDK's vendor and purpose 1 (store and access information) consented. */
class ConsentService(
    private val ccpaString: String?,
    private val purposeConsents: String?,
    private val vendorConsents: String?,
    private val uspString: String?,
    private val preferenceStore: PreferenceStore?,
) {
    fun isGdprConsent(vendorConsents: String?, purposeConsents: String?): Boolean =
        hasVendorAndPurposeConsents(vendorConsents, purposeConsents)

    /** Both strings hold one '0'/'1' per id, id 1 first. */
    fun hasVendorAndPurposeConsents(vendorConsents: String?, purposeConsents: String?): Boolean =
        vendorConsents?.getOrNull(VENDOR_ID - 1) == '1' && purposeConsents?.getOrNull(0) == '1'

    /** A US privacy string of version 1 without the opt-out of sale ("1YNN"; "1YYN" opts out). */
    fun isUsp1Consent(ccpaString: String?): Boolean =
        ccpaString != null && ccpaString.length == 4 && ccpaString[0] == '1' && ccpaString[2].uppercaseChar() != 'Y'

    fun hasCcpaConsent(ccpaString: String?): Boolean = isUsp1Consent(ccpaString)

    fun hasGppConsent(gppString: String?): Boolean = !gppString.isNullOrBlank()

    /** GPP applies in the US only: null elsewhere (the US privacy string decides then). */
    fun checkGppGeolocation(geolocation: Geolocation?): Boolean? =
        if (geolocation?.country != "US") null else hasGppConsent(preferenceStore?.getUspString())

    companion object {
        /** The SDK's vendor id in the IAB vendor list. */
        const val VENDOR_ID = 97
    }
}

object LogConfig {
    @Volatile var loggingEnabled = false
        private set
    @Volatile var logToFileEnabled = false
        private set
    @Volatile var logDirectory: File? = null
        private set

    fun reset() {
        loggingEnabled = false
        logToFileEnabled = false
        logDirectory = null
    }

    fun setLogToFileEnabled(enabled: Boolean?) {
        logToFileEnabled = enabled == true
    }

    fun setLogDirectory(directory: File) {
        logDirectory = directory
    }

    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }
}
