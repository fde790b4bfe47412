/*
 * A bottom-sheet dialog whose swipe-to-hide follows its own flag. setCancelable reapplies that
 * flag after the superclass call, which can change the sheet's hideable setting.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.core.R

class SwipeDismissBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetTheme) :
        BottomSheetDialog(context, theme) {
    private var swipeDismissable = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isHideable = swipeDismissable
    }

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
        behavior.isHideable = swipeDismissable
    }
}
