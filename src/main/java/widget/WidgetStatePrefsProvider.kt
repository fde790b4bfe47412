/*
 * Function object that returns the widget_state preferences, looked up through the app context on
 * every call.
 */
package widget

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import prefs.PreferenceUtils

internal object WidgetStatePrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences = PreferenceUtils.getPreferences(FlipboardManager.instance.context, PreferenceUtils.PreferenceFile.widget_state)

}
