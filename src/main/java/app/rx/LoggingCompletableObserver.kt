package app.rx

import app.util2.DisplayUtils
import io.reactivex.rxjava3.observers.DisposableCompletableObserver

/**
 * Convenience [DisposableCompletableObserver] that prints `throwable.printStackTrace()` for errors when running in debug mode.
 */
class LoggingCompletableObserver: DisposableCompletableObserver() {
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
