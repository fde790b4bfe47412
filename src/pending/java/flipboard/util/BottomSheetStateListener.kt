package flipboard.util

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

class BottomSheetStateListener(
    private val clearBackground: Boolean,
    private val activity: FlipboardActivity,
    private val background: Drawable?
) : BottomSheetLayout.j_2 {

    /**
     * Other states are ignored. The background is only replaced when clearBackground was
     * requested, and this happens before E is called.
     */
    override fun a(state: BottomSheetLayout.k_2) {
        if (state == BottomSheetLayout.k_2.HIDDEN) {
            if (clearBackground) {
                activity.contentContainer.background = background
            }
            activity.bottomSheetLayout.E(this)
        }
    }
}
