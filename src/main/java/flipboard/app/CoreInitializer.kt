package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Gives a receiver started on its own (a widget's broadcast) the app's hub: the Application of the
 * manifest makes it on start, before any receiver runs.
 */
object CoreInitializer {
    fun initialize(context: Context): FlipboardManager = FlipboardManager.instance
}
