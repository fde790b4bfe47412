package app.rx

import app.util2.DisplayUtils
import to.d_2

/**
 * Convenience [d_2] that prints `throwable.printStackTrace()` for errors when running in debug mode.
 */
open class LoggingDisposableObserver<T : Any> : d_2<T>() {
    override fun onNext(t: T) {
        // no-op
    }

    override fun onComplete() {
        // no-op
    }

    override fun onError(e: Throwable) {
        if (DisplayUtils.debug) {
            e.printStackTrace()
        }
    }
}
