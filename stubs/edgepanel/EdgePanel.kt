// Stand-in for the device's edge panel SDK (the narrow panel at the screen's edge where an app shows its own strip of
// controls; Samsung's edge SDK, not served by any registry). Here a device has the panel only when the caller (a test)
// says so with [EdgePanel.supported]; a plain device and Robolectric have none, and the older feed then shows no
// topic strip. An attached panel holds the app's view and whether it is shown.
package edgepanel

import android.app.Activity
import android.view.View

class EdgePanel private constructor(val activity: Activity, val content: View) {
    /** Whether the panel shows the app's content (else it is collapsed to the edge). */
    var contentVisible = false
        set(value) {
            field = value
            content.visibility = if (value) View.VISIBLE else View.GONE
        }

    var attached = true
        private set

    fun detach() {
        attached = false
    }

    companion object {
        @JvmStatic
        var supported = false

        /** Puts the app's view in the device's edge panel; null when the device has none. */
        @JvmStatic
        fun attach(activity: Activity, content: View): EdgePanel? = if (supported) EdgePanel(activity, content) else null
    }
}
