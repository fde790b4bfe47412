package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager

/**
 * Sends usage events through UsageManager; also reports crashes and story clicks as usage events.
 */
object UsageTracker {

    /**
     * Kotlin callers use UsageTracker.instance or UsageTracker.getInstance().
     */
    @get:JvmName("instanceProperty")
    val instance: UsageTracker
        get() = this

    @JvmStatic
    fun getInstance(): UsageTracker = this

    fun track(event: UsageEvent) {
        UsageManager.submit(event, false)
    }

    fun submit(event: UsageEvent, sendNow: Boolean) {
        UsageManager.submit(event, sendNow)
    }

    /**
     * A click on a story listed in section, at position index.
     */
    fun trackStoryClick(section: Section, item: FeedItem, index: Int) {
        UsageEventFactory.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.click, section, item, null, index).submit()
    }

    /**
     * An uncaught error on thread, sent at once since the app is about to go down.
     */
    @JvmStatic
    fun report(thread: Thread, error: Throwable) {
        UsageEvent.create(UsageEvent.EventAction.error, UsageEvent.EventCategory.app)
            .set(UsageEvent.CommonEventData.error, error.toString())
            .submit(true)
    }
}
