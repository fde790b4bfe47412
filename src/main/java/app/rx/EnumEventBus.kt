package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A rxbus implementation using a [Subject].
 *
 *
 * This is a bus that can only be used for enums.
 */
class EnumEventBus<T : EnumEventBus.EnumEvent<out M>, M : Enum<*>> {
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

    /**
     * An event that has a message than can be a member of a [Enum].
     */
    abstract class EnumEvent<M : Enum<*>>(val message: M)
}
