package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A rxbus implementation using a [Subject].
 */
class EventBus<T : Any> {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    /**
     * @return a stream of messages [T].
     */
    val stream: Observable<T>
        get() = subject

    fun events(): Observable<T> = stream

    /**
     * Post a message to the stream.
     */
    fun post(message: T) {
        subject.onNext(message)
    }
}
