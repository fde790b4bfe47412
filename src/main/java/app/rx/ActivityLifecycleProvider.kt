package app.rx

import com.trello.rxlifecycle4.android.ActivityEvent
import io.reactivex.rxjava3.core.Observable

/**
 * Provides a stream of [ActivityEvent] lifecycle events of an activity.
 */
interface ActivityLifecycleProvider {
    /**
     * Must emit DESTROY for streams bound with bindUntilDestroy to end.
     */
    fun getLifecycleEvents(): Observable<ActivityEvent>
}
