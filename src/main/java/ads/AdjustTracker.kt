/*
 * Reads three Adjust attribution values from the settings preferences and tags Adjust sessions
 * with user identifiers as callback parameters "unique_id" and "uid".
 */
package ads

import com.adjust.sdk.Adjust
import flipboard.service.PreferencesStore
import prefs.PreferenceKey.preference

object AdjustTracker {
    val token: String? by PreferencesStore.getSettingsPreferences().preference("adjust_token")
    val adCampaign: String? by PreferencesStore.getSettingsPreferences().preference("adjust_ad_campaign")
    val adGroup: String? by PreferencesStore.getSettingsPreferences().preference("adjust_ad_group")

    /**
     * Parameters added here go with later Adjust session callbacks.
     */
    fun addUniqueId(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUid(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }
}
