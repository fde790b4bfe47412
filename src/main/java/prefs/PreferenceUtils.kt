package prefs

import android.content.Context
import android.content.SharedPreferences

object PreferenceUtils {
    /** The app's preference files; each is stored under its own name. */
    enum class PreferenceFile {
        flipboard_settings,
        flipboard_settings_no_backup,
        user_settings,
        shared_preferences,
        /** What each home screen widget shows: its section and current item. */
        widget_state,
        /** Which loggers are switched on (flipboard.util.Logger). */
        logs,
    }

    @JvmStatic
    fun getPreferences(context: Context, file: PreferenceFile): SharedPreferences =
        context.getSharedPreferences(file.name, Context.MODE_PRIVATE)
}
