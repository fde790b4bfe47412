/*
 * Keeps the last opened custom tab's data in settings preferences as JSON, with an in-memory copy.
 * setCustomTabsData writes both copies, and a null value removes the key.
 */
package app.customtabs

import com.flipboard.customTabs.CustomTabsData
import flipboard.service.PreferencesStore
import kotlinx.serialization.json.Json

object CustomTabsDataStore {
    private const val PREF_KEY_CUSTOM_TABS_DATA = "pref_key_custom_tabs_data"
    private var cachedData: CustomTabsData? = null

    fun getCustomTabsData(): CustomTabsData? {
        // A value decoded from preferences is not stored in cachedData, so reads decode again
        // until the next set.
        cachedData?.let { return it }

        val customTabsDataString = PreferencesStore.getSettingsPreferences().getString(PREF_KEY_CUSTOM_TABS_DATA, null)
        return customTabsDataString?.let { Json.decodeFromString(CustomTabsData.serializer(), it) }
    }

    fun setCustomTabsData(customTabsData: CustomTabsData?) {
        cachedData = customTabsData
        val editor = PreferencesStore.getSettingsPreferences().edit()
        if (customTabsData == null) {
            editor.remove(PREF_KEY_CUSTOM_TABS_DATA)
        } else {
            editor.putString(PREF_KEY_CUSTOM_TABS_DATA, Json.encodeToString(CustomTabsData.serializer(), customTabsData))
        }
        editor.apply()
    }
}
