package flipboard.util

import android.content.res.Resources
import android.view.MotionEvent

/**
 * A touch gesture of a screen as it goes on: where and when its first finger went down, where the
 * last event was, and whether a screen gave up reading it as a swipe. The thresholds are in pixels
 * of this device (velocities in pixels a second).
 */
class DragHelper(down: MotionEvent) {
    @JvmField val startX: Float = down.rawX
    @JvmField val startY: Float = down.rawY
    @JvmField val startTime: Long = down.eventTime
    @JvmField var lastX: Float = down.rawX
    @JvmField var offsetX: Float = 0f
    @JvmField var offsetY: Float = 0f
    @JvmField var cancelled = false

    companion object {
        private val density: Float get() = Resources.getSystem().displayMetrics.density

        /** How near the edge a swipe starts, and half the speed it needs. */
        @JvmField val swipeThreshold: Int = (48 * density).toInt()
        @JvmField val maxVerticalDistance: Float = 64 * density
        @JvmField val minSwipeDistance: Float = 32 * density
        /** Pixels to density-independent pixels. */
        @JvmField val pixelScale: Float = 1 / density
    }
}
