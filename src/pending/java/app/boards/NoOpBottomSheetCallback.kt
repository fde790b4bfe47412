package app.boards

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import da.a_2

/**
 * Utility BottomSheetLayout callback that does nothing.
 */
internal class NoOpBottomSheetCallback : a_2() {
    /**
     * Ignores every progress update and the sheet.
     */
    override fun b(genieFrac: Float, elasticFrac: Float, peekFrac: Float, bottomSheetLayout: BottomSheetLayout, view: View) {
        // no-op
    }
}
