package app.rx

import app.util2.DisplayUtils
import io.reactivex.rxjava3.observers.DisposableObserver

/**
 * Convenience [DisposableObserver] that prints `throwable.printStackTrace()` for errors when running in debug mode.
 */
open class LoggingDisposableObserver<T : Any> : DisposableObserver<T>() {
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
