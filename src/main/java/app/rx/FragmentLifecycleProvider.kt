package app.rx

import com.trello.rxlifecycle4.android.FragmentEvent
import io.reactivex.rxjava3.core.Observable

/**
 * Provides a stream of [FragmentEvent] lifecycle events of a fragment.
 */
interface FragmentLifecycleProvider {
    /**
     * Must emit DESTROY for streams bound to this fragment to end.
     */
    fun getLifecycleEvents(): Observable<FragmentEvent>
}
