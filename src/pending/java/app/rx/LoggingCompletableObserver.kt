package app.rx

import app.util2.DisplayUtils
import to.c_2

/**
 * Convenience [c_2] that prints `throwable.printStackTrace()` for errors when running in debug mode.
 */
class LoggingCompletableObserver: c_2() {
    override fun onComplete() {
        // no-op
    }

    /**
     * Errors are swallowed. Outside debug mode nothing is printed.
     */
    override fun onError(e: Throwable) {
        if (DisplayUtils.debug) {
            e.printStackTrace()
        }
    }
}
