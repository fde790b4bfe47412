package flipboard.ads

import android.content.Context

/**
 * Ad set-up at application start: the app version the ad requests report, whether ads run in
 * debug mode, and where ad errors are logged.
 */
object AdsInitializer {
    var appVersion: String? = null
        private set
    var debug = false
        private set
    private var errorLogger: ((Throwable, String?) -> Unit)? = null

    @JvmStatic
    fun init(context: Context, appVersion: String, debug: Boolean, errorLogger: (Throwable, String?) -> Unit) {
        this.appVersion = appVersion
        this.debug = debug
        this.errorLogger = errorLogger
    }

    /** Passes an ad error to the logger given at init; before init it is dropped. */
    @JvmStatic
    fun logError(error: Throwable, message: String?) {
        errorLogger?.invoke(error, message)
    }
}
