/*
 * Extensions that end an Observable through the LifecycleBinder transformers, either when a view
 * detaches or on the activity's DESTROY event.
 */
package app.rx

import android.view.View
import io.reactivex.rxjava3.core.Observable

fun <T : Any> Observable<T>.bindView(view: View): Observable<T> = compose(LifecycleBinder.bindView(view))

/** Ends the stream when [view] is detached, as [bindView] does. */
fun <T : Any> Observable<T>.bindTo(view: View): Observable<T> = bindView(view)

fun <T : Any> Observable<T>.bindUntilDestroy(activity: ActivityLifecycleProvider): Observable<T> {
    return compose(LifecycleBinder.bindActivityUntilDestroy(activity))
}

/**
 * With a null activity the stream is returned unchanged and never ends by lifecycle.
 */
fun <T : Any> Observable<T>.bindUntilDestroyOrNull(activity: ActivityLifecycleProvider?): Observable<T> {
    if (activity == null) {
        return this
    }
    return bindUntilDestroy(activity) ?: this
}
