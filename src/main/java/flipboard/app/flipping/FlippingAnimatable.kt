package flipboard.app.flipping

import android.graphics.Canvas

/**
 * A view that takes part in the page flip animation: it draws itself into the flip's canvas, and
 * one that plays a flipping animation of its own stops it when content is shown over it.
 */
interface FlippingAnimatable {
    fun drawForFlip(canvas: Canvas, page: Int)

    /** Views without an animation of their own have nothing to stop. */
    fun stopFlipping() {}
}
