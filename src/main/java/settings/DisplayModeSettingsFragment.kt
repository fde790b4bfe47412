/*
 * Shows one radio-style item per display mode, checks the one that matches the stored
 * customTabsEnabled flag, and writes the flag when an item is clicked. The CustomTabsPrefs
 * companion owns that flag. It is backed by the user-preferences key
 * "pref_key_item_display_mode_toggle" with a default of true, and it is mapped to the label
 * resource of the active mode for summaries.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.util2.lazyDelegate
import prefs.PreferenceKey as PreferenceKeyFactory
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.PreferencesStore

class DisplayModeSettingsFragment : PreferenceFragmentCompat() {

    private enum class DisplayMode(val displayNameResId: Int) {
        CustomTabs(R.string.item_display_mode_custom_tabs_option),
        LegacyWebview(R.string.item_display_mode_legacy_webview_option),
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // With nothing stored the flag reads true, so CustomTabs starts checked.
        val currentDisplayMode = if (CustomTabsPrefs.customTabsEnabled) DisplayMode.CustomTabs
            else DisplayMode.LegacyWebview
        // Holds the item last selected. When another item is clicked, currentChecked?.setChecked(false) is
        // called on it and it is replaced, which gives radio behaviour across separate
        // preferences.
        var currentChecked: CheckBoxPreference? = null
        // The items get no key, so the preference library does not save their checked state; it is
        // rebuilt from customTabsEnabled each time the screen is created.
        DisplayMode.values().forEach { displayMode ->
            val modeItem = RadioButtonPreference(context).apply {
                setTitle(displayMode.displayNameResId)
                setChecked(displayMode == currentDisplayMode)
                if (isChecked) currentChecked = this
                setOnPreferenceClickListener {
                    if (currentChecked != this) {
                        currentChecked?.setChecked(false)
                        currentChecked = this
                    }
                    // Runs on every click, including a click on the already-checked item, which
                    // writes the same value again.
                    CustomTabsPrefs.customTabsEnabled = displayMode == DisplayMode.CustomTabs
                    true
                }
                setIconSpaceReserved(false)
            }
            screen.addPreference(modeItem)
        }
        setPreferenceScreen(screen)
    }

    companion object CustomTabsPrefs {

        private val customTabsToggle = lazyDelegate {
            PreferenceKeyFactory.create<Boolean>(PreferencesStore.getUserPreferences(), "pref_key_item_display_mode_toggle",
                true)
        }

        var customTabsEnabled by customTabsToggle

        /**
         * Both getters are recomputed on each read, so after customTabsEnabled is set to false
         * they return the LegacyWebview label.
         */
        val summaryRes: Int get() = displayNameResId

        val displayNameResId: Int get() = if (customTabsEnabled) {
            DisplayMode.CustomTabs.displayNameResId
        } else {
            DisplayMode.LegacyWebview.displayNameResId
        }
    }

}
