/*
 * Resolves the file through PreferenceUtils by its enum entry on each call and holds nothing
 * between calls.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's flipboard_settings_no_backup preferences. */
public final class CachePreferencesProvider {
    public static SharedPreferences provide(Context context) {
        return PreferenceUtils.getPreferences(context, PreferenceUtils.PreferenceFile.flipboard_settings_no_backup);
    }
}
