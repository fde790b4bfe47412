package ads

import flipboard.service.PreferencesStore

/**
 * Which user comms (tips, education screens) the user has already seen, kept in the settings
 * preferences so each is shown once across launches.
 */
object UserCommsSeenStore {
    private fun key(userCommId: String) = "user_comm_seen_$userCommId"

    @JvmStatic
    fun hasSeenUserComm(userCommId: String): Boolean =
        PreferencesStore.getSettingsPreferences().getBoolean(key(userCommId), false)

    @JvmStatic
    fun setSeenUserComm(userCommId: String, seen: Boolean) {
        PreferencesStore.getSettingsPreferences().edit().putBoolean(key(userCommId), seen).apply()
    }
}
