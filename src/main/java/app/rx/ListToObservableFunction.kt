package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * Converts a list into an Observable that emits each of its items.
 */
class ListToObservableFunction<T : Any> : Function<List<T>, Observable<T>> {
    /**
     * An empty list yields a stream that completes without emitting.
     */
    override fun apply(listOfT: List<T>): Observable<T> = Observable.fromIterable(listOfT)
}
