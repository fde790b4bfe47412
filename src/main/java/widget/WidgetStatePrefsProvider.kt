package widget

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import prefs.SharedPrefs

/**
 * Looks up the widget_state preferences on every call instead of holding one instance.
 */
internal object WidgetStatePrefsProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences = SharedPrefs.getPreferences(FlipboardManager.instance.context, SharedPrefs.Name.widget_state)

}
