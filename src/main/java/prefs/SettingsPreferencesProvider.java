/*
 * Returns the flipboard_settings preferences, opened in private mode through
 * PreferenceUtils.getPreferences under the enum constant's name.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's flipboard_settings preferences. */
public final class SettingsPreferencesProvider {
    public static SharedPreferences provide(Context context) {
        return PreferenceUtils.getPreferences(context, PreferenceUtils.PreferenceFile.flipboard_settings);
    }
}
