package sheet

import androidx.fragment.app.DialogFragment

/** Hears that a [SheetDialogFragment] closed. */
abstract class SheetCloseListener {
    abstract fun onClosed(dialog: DialogFragment)
}
