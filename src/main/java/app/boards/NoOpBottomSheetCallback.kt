/*
 * A bottom sheet view transformer whose transformView ignores every fraction, so the sheet's view
 * is never transformed.
 */
package app.boards

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.BaseViewTransformer

/**
 * Utility BottomSheetLayout callback that does nothing.
 */
internal class NoOpBottomSheetCallback : BaseViewTransformer() {
    override fun transformView(genieFrac: Float, elasticFrac: Float, peekFrac: Float, bottomSheetLayout: BottomSheetLayout, view: View?) {
        // no-op
    }
}
