/*
 * Lists the DayNightTheme modes the device can use as a radio list and saves the picked mode. Rows
 * come from ThemeMode.values(), and modes that need API 29 are skipped on older devices, so the
 * list can be shorter than the enum. If the saved mode is one of the hidden ones, no row starts
 * checked.
 */
package settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference
import ads.DayNightTheme

class ThemeModeFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        val currentThemeMode = DayNightTheme.savedMode

        // The listeners capture this variable to uncheck the previous row by hand.
        var currentCheckedPreference: CheckBoxPreference? = null

        for (mode in DayNightTheme.ThemeMode.values()) {
            // Modes that require API 29 are hidden on older devices
            if (!mode.requiresApi29 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val prefItem = RadioButtonPreference(context).apply {
                    setTitle(mode.displayNameResId)
                    setChecked(mode == currentThemeMode)
                    if (isChecked) {
                        currentCheckedPreference = this
                    }
                    setOnPreferenceClickListener {
                        if (currentCheckedPreference != this) {
                            currentCheckedPreference?.setChecked(false)
                            currentCheckedPreference = this
                        }
                        // saveMode runs only when the mode differs from the saved one, so clicking
                        // the row that is already checked writes nothing.
                        if (DayNightTheme.savedMode != mode) {
                            DayNightTheme.saveMode(mode)
                        }
                        true
                    }
                    setIconSpaceReserved(false)
                }
                preferenceScreen.addPreference(prefItem)
            }
        }

        setPreferenceScreen(preferenceScreen)
    }
}
