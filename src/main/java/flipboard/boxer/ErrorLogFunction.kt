/*
 * Forwards an error and optional message to logToServer for AdsInitializer.
 */
package flipboard.boxer

import common.logToServer

object ErrorLogFunction : (Throwable, String?) -> Unit {
    override fun invoke(throwable: Throwable, message: String?) {
        logToServer(throwable, message)
    }
}
