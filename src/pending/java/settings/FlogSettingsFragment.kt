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

        a0(appScreen)
    }

    private fun addFlogSection(context: android.content.Context, appScreen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            M0("FLog")
            y0(false)
        }
        appScreen.T0(category)

        val enableFlogs = CheckBoxPreference(context).apply {
            A0("pref_key_flogging_enabled")
            M0("Enable FLogs")
            r0(false)
            D0 { preference, newValue -> onFlogToggled(preference, newValue) }
            y0(false)
        }
        category.T0(enableFlogs)
    }

    private fun onFlogToggled(preference: Preference, newValue: Any?): Boolean {
        // The safe cast means null or any non-Boolean value disables FLogs. Returning true accepts
        // the change.
        FlogManager.instance.setEnabled((newValue as? Boolean) == true)
        return true
    }

    private fun addLegacyLogSection(context: android.content.Context, appScreen: PreferenceScreen) {
        val labelingCategory = PreferenceCategory(context).apply {
            M0("Legacy logs")
            y0(false)
        }
        appScreen.T0(labelingCategory)

        // Creates one checkbox per logger name. Unlike enableFlogs these get no A0 call, and each
        // starts from Logger.get(logName).isEnabled every time the screen is built.
        Logger.getLoggerNames().forEach { logName ->
            val logTogglePreference = CheckBoxPreference(context).apply {
                M0(logName)
                U0(Logger.get(logName).isEnabled)
                E0 { onLegacyLogToggled(logName, it) }
                y0(false)
            }
            labelingCategory.T0(logTogglePreference)
        }
    }

    private fun onLegacyLogToggled(logName: String, preference: Preference): Boolean {
        val log = Logger.get(logName)
        // Toggles from the logger's current flag, not from the checkbox, so the two stay in step
        // only while nothing else changes the logger.
        log.isEnabled = !log.isEnabled
        return true
    }
}
