package app.util2

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Follows which activity is on screen: each resumed activity sends a [ActivityEvent.ShowEvent],
 * each paused one a [ActivityEvent.HideEvent]. [isActive] is true while one of the app's screens
 * is in front, including while the user is back from a custom tab ([entering]); it is false
 * while a custom tab covers the app ([enterWithoutActivity]).
 */
object ActivityTracker {
    sealed class ActivityEvent(val activity: Activity?) {
        class ShowEvent(activity: Activity?) : ActivityEvent(activity)
        class HideEvent(activity: Activity?) : ActivityEvent(activity)
    }

    @JvmStatic
    val instance: ActivityTracker
        get() = this

    private val subject = PublishSubject.create<ActivityEvent>().toSerialized()

    @JvmStatic
    val events: Observable<ActivityEvent>
        get() = subject

    private var resumedCount = 0

    @JvmStatic
    var isActive: Boolean = false
        private set

    @JvmStatic
    fun onResumed(activity: Activity) {
        resumedCount++
        isActive = true
        subject.onNext(ActivityEvent.ShowEvent(activity))
    }

    @JvmStatic
    fun onPaused(activity: Activity) {
        resumedCount = maxOf(0, resumedCount - 1)
        isActive = resumedCount > 0
        subject.onNext(ActivityEvent.HideEvent(activity))
    }

    /** The user came back into the app from a screen that is not one of its activities. */
    @JvmStatic
    fun entering() {
        isActive = true
    }

    /** The user went on to a screen that is not one of the app's activities (a custom tab). */
    @JvmStatic
    fun enterWithoutActivity() {
        isActive = false
    }

    /** Feeds the tracker from the lifecycle of every activity of [application]. */
    @JvmStatic
    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = onResumed(activity)
            override fun onActivityPaused(activity: Activity) = onPaused(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
