package flipboard.service

import android.content.SharedPreferences
import prefs.PreferenceUtils

/**
 * Each preference file is opened on first access, which requires FlipboardManager.instance.context to be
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
        PreferenceUtils.getPreferences(FlipboardManager.instance.context, PreferenceUtils.PreferenceFile.flipboard_settings_no_backup)
}

private object SettingsPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences =
        PreferenceUtils.getPreferences(FlipboardManager.instance.context, PreferenceUtils.PreferenceFile.flipboard_settings)
}

private object UserPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences =
        PreferenceUtils.getPreferences(FlipboardManager.instance.context, PreferenceUtils.PreferenceFile.user_settings)
}

/**
 * The app's shared preferences are its settings file.
 */
fun sharedPreferences(): SharedPreferences = settingsPreferences

/**
 * The preference files under the names most callers use: PreferencesStore.getSettingsPreferences().
 */
object PreferencesStore {
    @JvmStatic
    fun getSettingsPreferences(): SharedPreferences = flipboard.service.settingsPreferences

    @get:JvmName("settingsPreferencesProperty")
    val settingsPreferences: SharedPreferences
        get() = flipboard.service.settingsPreferences

    @JvmStatic
    fun getUserPreferences(): SharedPreferences = flipboard.service.userPreferences

    @JvmStatic
    fun getNoBackupPreferences(): SharedPreferences = flipboard.service.noBackupPreferences

    @JvmStatic
    fun sharedPreferences(): SharedPreferences = flipboard.service.settingsPreferences

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = flipboard.service.settingsPreferences
}

/** The preference files as ConfigSettingsLoader and FlintOverrides name them: Prefs.settingsPreferences. */
typealias Prefs = PreferencesStore
