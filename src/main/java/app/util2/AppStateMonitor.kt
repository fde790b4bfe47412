package app.util2

import android.app.Activity
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.`AppStateHelper$Message`
import io.reactivex.rxjava3.core.Observable

/**
 * The app coming to the front ([Event.Foreground]) and going to the background ([Event.Background]),
 * as [AppStateHelper] counts the started activities.
 */
object AppStateMonitor {
    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    private val subject = io.reactivex.rxjava3.subjects.PublishSubject.create<Event>().toSerialized()

    init {
        AppStateHelper.getInstance().addObserver { _: AppStateHelper, message: `AppStateHelper$Message`, _: Activity? ->
            subject.onNext(if (message == `AppStateHelper$Message`.BACKGROUNDED) Event.Background else Event.Foreground)
        }
    }

    fun events(): Observable<Event> = subject
}
