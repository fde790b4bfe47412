package config

import flipboard.service.PreferencesStore

/**
 * The reading mode of the feeds: flipping page by page (the default) or scrolling, as the reading mode
 * setting stores it ("pref_key_ngl_toggle" of the settings file).
 */
object ContentDrawerManager {
    private const val KEY_SCROLL_MODE = "pref_key_ngl_toggle"

    @JvmStatic
    fun isScrollModeEnabled(): Boolean = PreferencesStore.getSettingsPreferences().getBoolean(KEY_SCROLL_MODE, false)

    @JvmStatic
    fun setScrollModeEnabled(enabled: Boolean) {
        PreferencesStore.getSettingsPreferences().edit().putBoolean(KEY_SCROLL_MODE, enabled).apply()
    }
}
