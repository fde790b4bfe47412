package app.rx

import app.util2.DisplayUtils
import to.e_2

/**
 * Convenience [e_2] that prints `throwable.printStackTrace()` for errors when
 * running in debug mode.
 */
open class LoggingDisposableSingleObserver<T : Any> : e_2<T>() {
    override fun onSuccess(t: T) {
        // no-op
    }

    override fun onError(e: Throwable) {
        if (DisplayUtils.debug) {
            e.printStackTrace()
        }
    }
}
