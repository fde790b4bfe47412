package flipboard.common

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/** Helpers for views. */
object UiUtils {
    /** [observable] delivered on the main thread, where views may be touched. */
    @JvmStatic
    fun <T : Any> toMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())
}
