package app.rx

import io.reactivex.rxjava3.core.Observable
import xo.b_2
import xo.e_2

/**
 * A rxbus implementation using a [e_2].
 */
class EventBus<T : Any> {
    private val subject: e_2<T> = b_2.d<T>().b()

    /**
     * @return a stream of messages [T].
     */
    val stream: Observable<T>
        get() = subject

    /**
     * Post a message to the stream.
     */
    fun post(message: T) {
        subject.onNext(message)
    }
}
