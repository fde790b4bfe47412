/*
 * Checks that EventBus delivers only messages posted after a subscription: "before" reaches
 * nobody, and "one" reaches only the first subscriber.
 */
package app.rx

import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {
    @Test
    fun postedMessagesReachCurrentSubscribersOnly() {
        val bus = EventBus<String>()
        bus.post("before")
        val first = bus.stream.test()
        bus.post("one")
        val second = bus.stream.test()
        bus.post("two")
        first.assertValues("one", "two")
        second.assertValues("two")
    }
}
