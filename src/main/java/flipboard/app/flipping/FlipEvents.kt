package flipboard.app.flipping

import app.rx.EventBus
import io.reactivex.rxjava3.core.Observable

/**
 * The app-wide stream of page-flip events: views that play media (animated images, storyboards)
 * stop when a flip starts.
 */
object FlipEvents {
    private val bus = EventBus<FlipEvent>()

    @JvmStatic
    fun events(): Observable<FlipEvent> = bus.events()

    @JvmStatic
    fun post(event: FlipEvent) = bus.post(event)

    enum class FlipState { FLIP_STARTED, FLIP_FINISHED }

    class FlipEvent(val state: FlipState)
}
