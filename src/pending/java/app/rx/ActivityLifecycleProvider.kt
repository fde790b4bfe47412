package app.rx

import io.reactivex.rxjava3.core.Observable

/**
 * Provides a stream of [ok.a_2] lifecycle events of an activity.
 */
interface ActivityLifecycleProvider {
    /**
     * Must emit DESTROY for streams bound with bindUntilDestroy to end.
     */
    fun getLifecycleEvents(): Observable<ok.a_2>
}
