package app.rx

import bo.o_2
import io.reactivex.rxjava3.core.Observable

/**
 * Converts a list into an Observable that emits each of its items.
 */
class ListToObservableFunction<T> : o_2<List<T>, Observable<T>> {
    /**
     * An empty list yields a stream that completes without emitting.
     */
    override fun apply(listOfT: List<T>): Observable<T> = Observable.fromIterable(listOfT)
}
