/*
 * Resolves the file through PreferenceUtils by its enum entry and holds nothing between calls.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's shared_preferences preferences. */
public final class AppPreferencesProvider {
    public static SharedPreferences provide(Context context) {
        return PreferenceUtils.getPreferences(context, PreferenceUtils.PreferenceFile.shared_preferences);
    }
}
