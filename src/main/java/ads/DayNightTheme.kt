/*
 * Stores the user's light or dark choice as an enum ordinal in settings preferences and passes it
 * to AppCompatDelegate. saveMode writes the choice and then re-applies it, and showThemePicker
 * offers the choices in a single-choice dialog.
 */
package ads

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import flipboard.service.PreferencesStore

object DayNightTheme {
    /**
     * Each entry pairs a display string with the AppCompat night-mode constant given to
     * setDefaultNightMode.
     */
    enum class ThemeMode(
            @StringRes val displayNameResId: Int,
            @AppCompatDelegate.NightMode val mode: Int,
            val requiresApi29: Boolean = false,
    ) {
        SYSTEM(R.string.theme_option_follow_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(R.string.theme_option_light, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(R.string.theme_option_dark, AppCompatDelegate.MODE_NIGHT_YES),
    }

    /** Apply the user's current mode selection. */
    fun applyCurrentMode() {
        AppCompatDelegate.setDefaultNightMode(savedMode.mode)
    }

    /** Retrieve the user's saved mode selection. */
    val savedMode: ThemeMode
        get() {
            // Without a saved value, API 29 and later follow the system, while older devices
            // default to LIGHT.
            val fallbackMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ThemeMode.SYSTEM else ThemeMode.LIGHT

            val modeOrdinal = PreferencesStore.getSettingsPreferences().getInt("pref_key_day_night_mode", fallbackMode.ordinal)
            // The stored ordinal is used as an array index, so reordering entries changes what
            // saved values mean, and an out-of-range number throws.
            return ThemeMode.values()[modeOrdinal]
        }

    fun saveMode(value: ThemeMode) {
        PreferencesStore.getSettingsPreferences().edit {
            putInt("pref_key_day_night_mode", value.ordinal)
        }
        applyCurrentMode()
    }

    fun showThemePicker(context: Context) {
        // Below API 29 SYSTEM is not offered; if SYSTEM is still saved there, indexOf returns -1
        // and no option starts checked.
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ThemeMode.values()
        } else {
            arrayOf(ThemeMode.LIGHT, ThemeMode.DARK)
        }
        val optionStrings = options.map { context.getString(it.displayNameResId) }.toTypedArray()
        val currentOptionIndex = options.indexOf(savedMode)
        // which indexes options, not values(), so the labels and modes stay aligned; an unchanged
        // pick skips saving and re-applying.
        val onSelect = { dialog: DialogInterface, which: Int ->
            val newMode = options[which]
            if (savedMode != newMode) {
                saveMode(newMode)
            }
            dialog.dismiss()
        }

        DialogFactory.create(AlertDialogBuilder(context), R.string.theme_options_title)
                .setSingleChoiceItems(optionStrings, currentOptionIndex, onSelect)
                .show()
    }
}
