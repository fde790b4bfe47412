// Stand-in for the launcher's zero-page SDK (the launcher page beside home that hosts the briefing,
// scrolled by the app while the user swipes; not served by any registry). Here there is a launcher
// only when the caller (a test) says so with [ZeroPageHost.supported]; a plain device and Robolectric
// have none, and the app then falls back to its screenshot pager. The scroller keeps the position it
// was scrolled to.
package zeropage

import android.content.Context
import android.graphics.Point

/** The launcher of the device, as far as the zero page goes. */
object ZeroPageHost {
    @JvmStatic
    var supported = false

    /** The zero-page features the launcher offers, when supported. */
    @JvmStatic
    var features: Set<Int> = setOf(1)
}

/** Asks the launcher whether it offers a zero-page feature. */
class ZeroPageFeature {
    fun isSupported(feature: Int): Boolean = ZeroPageHost.supported && feature in ZeroPageHost.features
}

/** Scrolls the launcher's zero page horizontally to follow the app's swipe. */
class ZeroPageScroller(private val context: Context) {
    private val position = Point()

    /** Whether a timed scroll is under way; scrolls here end at once. */
    val isScrolling: Boolean
        get() = false

    fun getScrollPosition(): Point = Point(position)

    /** Moves the page to [x] over [duration] ms; false when there is no launcher to scroll. */
    fun scrollTo(x: Int, duration: Int): Boolean {
        if (!ZeroPageHost.supported) return false
        position.x = x
        return true
    }
}
