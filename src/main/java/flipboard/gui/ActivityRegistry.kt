package flipboard.gui

import android.app.Activity

/**
 * Screens the application registers at start, for code that must open them without naming them:
 * [launchActivityClass] is the launcher activity.
 */
object ActivityRegistry {
    @JvmStatic
    var launchActivityClass: Class<out Activity>? = null
}
