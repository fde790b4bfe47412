package flipboard.gui

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Colors read from the context's theme.
 */
object ThemeUtil {
    /** The color the theme gives [attr]; the color resource [fallback] when the theme has none. */
    fun getColor(context: Context, @AttrRes attr: Int, @ColorRes fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            value.data
        } else if (context.theme.resolveAttribute(attr, value, true) && value.resourceId != 0) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            ContextCompat.getColor(context, fallback)
        }
    }
}
