/*
 * Records per id, in the settings preferences, whether a user communication was seen; ids never
 * set read as not seen.
 */
package ads

import flipboard.service.PreferencesStore

object UserCommSeenStore {
    /**
     * Id "42" becomes key "has_seen_user_comm_42".
     */
    private fun getSeenKey(id: String): String = "has_seen_user_comm_$id"

    fun hasSeenUserComm(id: String): Boolean {
        return PreferencesStore.getSettingsPreferences().getBoolean(getSeenKey(id), false)
    }

    fun setSeenUserComm(id: String, seen: Boolean) {
        PreferencesStore.getSettingsPreferences().edit().putBoolean(getSeenKey(id), seen).apply()
    }
}
