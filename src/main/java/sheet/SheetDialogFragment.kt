package sheet

import android.content.DialogInterface
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet dialog fragment that can be kept from being dragged down, and that tells its
 * [onCloseListener] when it goes away (dismissed or cancelled).
 */
open class SheetDialogFragment : BottomSheetDialogFragment() {
    /** Whether the user may drag the sheet down to close it. */
    var isDraggable = true
        set(value) {
            field = value
            (dialog as? BottomSheetDialog)?.behavior?.isDraggable = value
        }

    var onCloseListener: SheetCloseListener? = null

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.isDraggable = isDraggable
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onCloseListener?.onClosed(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener and the content can't be restored, so a recreated sheet closes at once.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }
}
