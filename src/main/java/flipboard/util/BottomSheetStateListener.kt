package flipboard.util

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener(
    private val clearBackground: Boolean,
    private val activity: FlipboardActivity,
    private val background: Drawable?
) : BottomSheetLayout.OnSheetStateChangeListener {

    /**
     * Other states are ignored. The background is only replaced when clearBackground was
     * requested, and this happens before removeOnSheetStateChangeListener is called.
     */
    override fun onSheetStateChanged(state: BottomSheetLayout.State) {
        if (state == BottomSheetLayout.State.HIDDEN) {
            if (clearBackground) {
                activity.contentContainer.background = background
            }
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
        }
    }
}
