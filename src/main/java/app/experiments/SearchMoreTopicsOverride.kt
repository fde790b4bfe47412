/*
 * Holds the two topics search flags that ExperimentsManager sets and reads them back. Internal
 * builds can override both through the pref_key_search_more_topics_override setting: "3" turns on
 * search, "4" the alt flag, and "5" both. Any other value except "0" turns on neither, while "0"
 * or an unset value falls back to the stored flags.
 */
package app.experiments

import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore

object SearchMoreTopicsOverride {
    /**
     * Both flags are false until ExperimentsManager applies a topics search group, and they are
     * not persisted.
     */
    private var topicsSearchEnabled = false
    private var topicsSearchAltEnabled = false

    fun isTopicsSearchEnabled(): Boolean {
        if (FlipboardManager.instance.isInternalBuild) {
            val prefs = PreferencesStore.getSettingsPreferences()
            val experimentGroupOverride = prefs.getString("pref_key_search_more_topics_override", "0")
            if (experimentGroupOverride != "0") {
                return when (experimentGroupOverride) {
                    "3", "5" -> true
                    else -> false
                }
            }
        }
        return topicsSearchEnabled
    }

    fun isTopicsSearchAltEnabled(): Boolean {
        if (FlipboardManager.instance.isInternalBuild) {
            val prefs = PreferencesStore.getSettingsPreferences()
            val experimentGroupOverride = prefs.getString("pref_key_search_more_topics_override", "0")
            if (experimentGroupOverride != "0") {
                return when (experimentGroupOverride) {
                    "4", "5" -> true
                    else -> false
                }
            }
        }
        return topicsSearchAltEnabled
    }

    fun setTopicsSearchEnabled(enabled: Boolean) {
        topicsSearchEnabled = enabled
    }

    fun setTopicsSearchAltEnabled(enabled: Boolean) {
        topicsSearchAltEnabled = enabled
    }
}
