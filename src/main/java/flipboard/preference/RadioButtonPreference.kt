package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.R

/**
 * A checkable row drawn with a radio button: the settings pages put one per option and uncheck the
 * previous row themselves when another is clicked.
 */
class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        widgetLayoutResource = R.layout.preference_widget_radiobutton
    }
}
