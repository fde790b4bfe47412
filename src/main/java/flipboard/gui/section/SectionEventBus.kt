package flipboard.gui.section

import app.rx.EventBus

/** An item's detail page was read for [duration] milliseconds of visible time. */
data class DetailReadEvent(val itemId: String, val duration: Long)

/** The events that screens of the section feed post to each other. */
object SectionEventBus {
    val bus = EventBus<DetailReadEvent>()
}
