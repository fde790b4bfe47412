package settings

import flipboard.service.PreferencesStore

/**
 * Whether the push notification settings offer the magazine subscriptions page: the internal tools'
 * "Enable Venetia Magazine Subscriptions" flag (Labs).
 */
object MagazineNotificationSettings {
    fun isEnabled(): Boolean =
        PreferencesStore.getSettingsPreferences().getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)
}
