package app.rx

import app.util2.DisplayUtils
import io.reactivex.rxjava3.observers.DisposableSingleObserver

/**
 * Convenience [DisposableSingleObserver] that prints `throwable.printStackTrace()` for errors when
 * running in debug mode.
 */
open class LoggingDisposableSingleObserver<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {
        // no-op
    }

    override fun onError(e: Throwable) {
        if (DisplayUtils.debug) {
            e.printStackTrace()
        }
    }
}
