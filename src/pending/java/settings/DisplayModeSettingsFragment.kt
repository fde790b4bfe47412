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

        val currentDisplayMode = if (CustomTabsPrefs.customTabsEnabled) DisplayMode.CustomTabs
            else DisplayMode.LegacyWebview
        // Holds the item last selected. When another item is clicked, currentChecked?.U0(false) is
        // called on it and it is replaced, which gives radio behaviour across separate
        // preferences.
        var currentChecked: CheckBoxPreference? = null
        DisplayMode.values().forEach { displayMode ->
            val modeItem = RadioButtonPreference(context).apply {
                L0(displayMode.displayNameResId)
                U0(displayMode == currentDisplayMode)
                if (T0()) currentChecked = this
                E0 {
                    if (currentChecked != this) {
                        currentChecked?.U0(false)
                        currentChecked = this
                    }
                    // Written on every click, including a click on the item that is already
                    // selected.
                    CustomTabsPrefs.customTabsEnabled = displayMode == DisplayMode.CustomTabs
                    true
                }
                y0(false)
            }
            screen.T0(modeItem)
        }
        a0(screen)
    }

    companion object CustomTabsPrefs {

        /**
         * This reads getUserPreferences, not the "flipboard_settings" file the other settings
         * fragments name.
         */
        private val customTabsToggle = lazyDelegate {
            PreferenceKeyFactory.create<Boolean>(PreferencesStore.getUserPreferences(), "pref_key_item_display_mode_toggle",
                true)
        }

        var customTabsEnabled by customTabsToggle

        /**
         * Gives the label of the current mode to callers outside this fragment, because
         * DisplayMode itself is private.
         */
        val displayNameResId: Int get() = if (customTabsEnabled) {
            DisplayMode.CustomTabs.displayNameResId
        } else {
            DisplayMode.LegacyWebview.displayNameResId
        }
    }

}
