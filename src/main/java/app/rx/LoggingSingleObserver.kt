package app.rx

import app.util2.DisplayUtils
import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Convenience [MaybeObserver] that prints `throwable.printStackTrace()` for errors when running
 * in debug mode.
 */
class LoggingSingleObserver<T : Any> : MaybeObserver<T> {
    /**
     * The subscription handle is not kept, so this observer cannot dispose itself.
     */
    override fun onSubscribe(d: Disposable) {
        // no-op
    }

    override fun onSuccess(t: T) {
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
