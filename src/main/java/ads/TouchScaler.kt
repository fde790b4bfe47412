package ads

import android.view.MotionEvent
import android.view.View

/**
 * Shrinks [view] to [pressedScale] while a finger is down on it and grows it back to full size when
 * the touch ends or is cancelled, each over [durationMillis]. It only watches the events it is handed;
 * the view still handles them itself.
 */
class TouchScaler(private val view: View, private val pressedScale: Float, private val durationMillis: Long) {

    fun handleTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> scaleTo(pressedScale)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scaleTo(1f)
        }
    }

    private fun scaleTo(scale: Float) {
        view.animate().cancel()
        view.animate().scaleX(scale).scaleY(scale).setDuration(durationMillis).start()
    }
}
