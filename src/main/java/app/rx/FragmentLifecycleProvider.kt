package app.rx

import app.view.FragmentLifecycleEvent
import io.reactivex.rxjava3.core.Observable

/**
 * Provides a stream of [FragmentLifecycleEvent] lifecycle events of a fragment.
 */
interface FragmentLifecycleProvider {
    /**
     * Must emit DESTROY for streams bound to this fragment to end.
     */
    fun getLifecycleEvents(): Observable<FragmentLifecycleEvent>
}
