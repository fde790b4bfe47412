package prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's named preference files, beside the settings and user files of `PreferencesStore`.
 */
object SharedPrefs {
    @Suppress("EnumEntryName")
    enum class Name {
        /** What each home screen widget shows: its section and current item. */
        widget_state,
    }

    @JvmStatic
    fun getPreferences(context: Context, name: Name): SharedPreferences =
        context.getSharedPreferences(name.name, Context.MODE_PRIVATE)
}
