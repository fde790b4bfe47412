// Stand-in for the ad identity (ATS) SDK's preference access (the SDK is not served by any registry): the
// consent strings a consent tool stores under the IAB keys of the default preferences, and the SDK's own values.
package preferences

import android.content.SharedPreferences
import utils.ConsentKeys.ConsentKeyName
import utils.ConsentKeys.ConsentKeyType

class PreferenceStore(private val consentPreferences: SharedPreferences, private val sdkPreferences: SharedPreferences?) {
    fun getCcpaString(): String? = consentPreferences.getString(ConsentKeyName.IAB_CCPA_KEY.value, null)
    fun getUspString(): String? = consentPreferences.getString(ConsentKeyName.IABGPP_STRING_KEY.value, null)
    fun getTcfVendorConsents(): String? = consentPreferences.getString(ConsentKeyName.IABTCF_VENDOR_CONSENTS_KEY.value, null)
    fun getTcfPurposeConsents(): String? = consentPreferences.getString(ConsentKeyName.IABTCF_PURPOSE_CONSENTS_KEY.value, null)
    fun getTcfString(): String? = consentPreferences.getString(ConsentKeyName.IABTCF_TC_STRING_KEY.value, null)

    fun setLastConfigFetchTime(time: String) {
        sdkPreferences?.edit()?.putString(ConsentKeyType.LAST_CONFIG_FETCH_TIME.value, time)?.apply()
    }

    fun getLastConfigFetchTime(): String? = sdkPreferences?.getString(ConsentKeyType.LAST_CONFIG_FETCH_TIME.value, null)

    fun removeKey(key: String) {
        sdkPreferences?.edit()?.remove(key)?.apply()
    }
}
