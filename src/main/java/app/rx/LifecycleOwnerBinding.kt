package app.rx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

/**
 * Ends the stream when owner (an activity or fragment) is destroyed; one subscribed after that ends
 * at once. Subscribe on the main thread: the lifecycle observer is added there.
 */
fun <T : Any> Observable<T>.bindTo(owner: LifecycleOwner): Observable<T> = takeUntil(destroyedSignal(owner))

private fun destroyedSignal(owner: LifecycleOwner): Observable<Unit> = Observable.create { emitter ->
    val lifecycle = owner.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
        emitter.onNext(Unit)
        return@create
    }
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
    }
    lifecycle.addObserver(observer)
    // The lifecycle takes observers only on the main thread; a stream may be disposed elsewhere.
    emitter.setCancellable { AndroidSchedulers.mainThread().scheduleDirect { lifecycle.removeObserver(observer) } }
}
