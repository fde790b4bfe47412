package app.zalbenor

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.rx.ActivityLifecycleProvider
import com.trello.rxlifecycle4.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * The base of the briefing screens: a screen may name its layout and the section it shows, and
 * streams can be bound to its lifecycle.
 */
abstract class BaseActivity : FlipboardActivity(), ActivityLifecycleProvider {

    /** False: the screen opens and closes without the window animation. */
    var usesDefaultTransition = true

    private val lifecycleEvents = BehaviorSubject.create<ActivityEvent>()

    init {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> ActivityEvent.CREATE
                Lifecycle.Event.ON_START -> ActivityEvent.START
                Lifecycle.Event.ON_RESUME -> ActivityEvent.RESUME
                Lifecycle.Event.ON_PAUSE -> ActivityEvent.PAUSE
                Lifecycle.Event.ON_STOP -> ActivityEvent.STOP
                Lifecycle.Event.ON_DESTROY -> ActivityEvent.DESTROY
                else -> null
            }?.let { lifecycleEvents.onNext(it) }
        })
    }

    override fun getLifecycleEvents(): Observable<ActivityEvent> = lifecycleEvents.hide()

    open fun getLayoutName(): String = getScreenName()

    /** The section the screen shows; a screen of no section has none. */
    open fun getSection(): Section? = null

    /** The view given to setContentView, or null before it is set. */
    open fun getContentView(): View? =
        window.decorView.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    /** Draws the screen behind the system bars when [enabled]. */
    fun setEdgeToEdge(enabled: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
    }

    override fun finish() {
        super.finish()
        if (!usesDefaultTransition) {
            overridePendingTransition(0, 0)
        }
    }
}
