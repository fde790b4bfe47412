package app.zalbenor

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The base of the briefing screens: a screen may name its layout and the section it shows.
 */
abstract class BaseActivity : FlipboardActivity() {

    /** False: the screen opens and closes without the window animation. */
    var usesDefaultTransition = true

    open fun getLayoutName(): String = getScreenName()

    /** The section the screen shows; a screen of no section has none. */
    open fun getSection(): Section? = null

    /** The view given to setContentView, or null before it is set. */
    open fun getContentView(): View? =
        window.decorView.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    /** Draws the screen behind the system bars when [enabled]. */
    fun setEdgeToEdge(enabled: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
    }

    override fun finish() {
        super.finish()
        if (!usesDefaultTransition) {
            overridePendingTransition(0, 0)
        }
    }
}
