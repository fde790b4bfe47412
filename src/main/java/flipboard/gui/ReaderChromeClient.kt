package flipboard.gui

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import flipboard.util.Logger

/**
 * The chrome client of the app's web and reader views: the page's console messages go to the log.
 */
open class ReaderChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Logger.MAIN.debug("web console: %s", consoleMessage.message())
        return true
    }
}
