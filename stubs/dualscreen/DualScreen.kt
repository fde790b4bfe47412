// Stand-in for the dual-screen device SDK that the flip-page screens (flipboard.boxer.v) call, under shrunk names in the
// first commit (not served by any registry): whether the app spans both screens of a two-screen device, and the intent
// that starts an activity on the screens of a mode. A device has a second screen only when `supported` is set (a test's
// own call); a plain device and Robolectric have one screen, where an intent starts as it is.
package dualscreen

import android.app.Activity
import android.content.Context
import android.content.Intent

class DualScreen(@Suppress("unused") private val context: Context) {
    enum class Mode { SINGLE, FULL }

    /** FULL when the app spans both screens of the device. */
    fun getMode(): Mode = if (supported) Mode.FULL else Mode.SINGLE

    companion object {
        @JvmField
        var supported = false

        /** [intent] to start on the screens of [mode], with [flags] added. */
        @JvmStatic
        fun intentFor(activity: Activity, intent: Intent, mode: Mode, flags: Int): Intent = intent.addFlags(flags)
    }
}
