package app.rx

import io.reactivex.rxjava3.core.Observable

/**
 * Provides a stream of [ok.b_2] lifecycle events of a fragment.
 */
interface FragmentLifecycleProvider {
    /**
     * Must emit DESTROY for streams bound to this fragment to end.
     */
    fun getLifecycleEvents(): Observable<ok.b_2>
}
