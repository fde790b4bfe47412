package flipboard.service

import android.content.SharedPreferences
import prefs.PreferenceUtils

/**
 * Each preference file is opened on first access, which requires AppManager.instance.context to be
 * available by then.
 */
val noBackupPreferences: SharedPreferences by lazy(NoBackupPreferencesProvider)

val settingsPreferences: SharedPreferences by lazy(SettingsPreferencesProvider)

val userPreferences: SharedPreferences by lazy(UserPreferencesProvider)

/**
 * This reads the no-backup settings file, kept apart from the regular settings file.
 */
private object NoBackupPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences =
        PreferenceUtils.getPreferences(AppManager.instance.context, PreferenceUtils.PreferenceFile.flipboard_settings_no_backup)
}

private object SettingsPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences =
        PreferenceUtils.getPreferences(AppManager.instance.context, PreferenceUtils.PreferenceFile.flipboard_settings)
}

private object UserPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences =
        PreferenceUtils.getPreferences(AppManager.instance.context, PreferenceUtils.PreferenceFile.user_settings)
}
