/*
 * Builds a logging screen with two sections. The first is an "Enable FLogs" checkbox, saved in
 * "flipboard_settings", that also pushes its new value to FlogManager. The second has one checkbox
 * per name from Logger.getLoggerNames, and each checkbox toggles its logger directly. The FLog
 * checkbox is persisted by key, while the per-logger checkboxes have no key and take their state
 * from Logger each time the screen is built.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.util.Logger
import flog.FlogManager

class FlogSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val appScreen = preferenceManager.createPreferenceScreen(context)

        addFlogSection(context, appScreen)
        addLegacyLogSection(context, appScreen)

        setPreferenceScreen(appScreen)
    }

    private fun addFlogSection(context: android.content.Context, appScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle("FLog")
            setIconSpaceReserved(false)
        }
        appScreen.addPreference(category)

        val enableFlogs = CheckBoxPreference(context).apply {
            setKey("pref_key_flogging_enabled")
            setTitle("Enable FLogs")
            setDefaultValue(false)
            setOnPreferenceChangeListener { preference, newValue -> onFlogToggled(preference, newValue) }
            setIconSpaceReserved(false)
        }
        category.addPreference(enableFlogs)
    }

    private fun onFlogToggled(preference: Preference, newValue: Any?): Boolean {
        // as? Boolean followed by == true turns null or non-Boolean values into false; returning
        // true lets the checkbox save the value.
        FlogManager.instance.setEnabled((newValue as? Boolean) == true)
        return true
    }

    private fun addLegacyLogSection(context: android.content.Context, appScreen: PreferenceScreen) {
        val labelingCategory = PreferenceCategory(context).apply {
            setTitle("Legacy logs")
            setIconSpaceReserved(false)
        }
        appScreen.addPreference(labelingCategory)

        Logger.getLoggerNames().forEach { logName ->
            val logTogglePreference = CheckBoxPreference(context).apply {
                setTitle(logName)
                // The initial state comes from the logger itself, not from saved preferences.
                setChecked(Logger.get(logName).isEnabled)
                setOnPreferenceClickListener { onLegacyLogToggled(logName, it) }
                setIconSpaceReserved(false)
            }
            labelingCategory.addPreference(logTogglePreference)
        }
    }

    private fun onLegacyLogToggled(logName: String, preference: Preference): Boolean {
        val log = Logger.get(logName)
        // Flips the logger instead of reading the checkbox. The checkbox also flips on click, so
        // both stay in step as long as they started equal, for example enabled and checked becomes
        // disabled and unchecked.
        log.setEnabled(!log.isEnabled)
        return true
    }
}
