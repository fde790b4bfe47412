/*
 * Republishes the fragment's lifecycle callbacks as a stream of events that other code can
 * subscribe to. It also forwards toolbar menu clicks to onOptionsItemSelected and adds a marker
 * extra to intents it launches. Events go through a PublishSubject, so a subscriber sees only the
 * events emitted after it subscribes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import io.reactivex.rxjava3.core.Observable
import app.view.FragmentLifecycleEvent
import app.rx.FragmentLifecycleProvider
import io.reactivex.rxjava3.subjects.PublishSubject

open class LifecycleFragment : Fragment(), FragmentLifecycleProvider {
    private val lifecycleSubject: PublishSubject<FragmentLifecycleEvent>
    private var detached = false

    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?


    val activityOrNull: FlipboardActivity?
        get() = flipboardActivity

    /**
     * hide() exposes the subject as a plain Observable, so callers cannot push events into it.
     */
    override fun getLifecycleEvents(): Observable<FragmentLifecycleEvent> {
        return lifecycleSubject.hide()
    }

    /**
     * Setup events are emitted after the superclass call and teardown events before it.
     * Subscribers therefore see each setup step once it has completed, and each teardown step
     * while the fragment's state is still intact.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentLifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentLifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentLifecycleEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentLifecycleEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentLifecycleEvent.CREATE_VIEW)

        // Forward toolbar menu clicks to onOptionsItemSelected, using the fragment's own
        // toolbar or else the activity's.
        if (hasOptionsMenu()) {
            (view.findViewById<FLToolbar>(R.id.toolbar)
                    ?: flipboardActivity?.flipToolbar)
                    ?.addMenuItemClickListener { item -> onOptionsItemSelected(item) }
        }
    }

    override fun startActivity(intent: Intent) {
        // The extra is added only when absent, so a value the caller already set, including false,
        // is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    /**
     * The subject is created here rather than at its declaration; it must exist before any
     * lifecycle callback emits an event.
     */
    init {
        lifecycleSubject = PublishSubject.create()
    }
}
