package dialogs

import androidx.fragment.app.DialogFragment

/** What a dialog fragment does when one of its buttons or items is chosen; every answer is optional. */
abstract class DialogCallback {
    open fun onPositive(dialog: DialogFragment) = onConfirm(dialog)

    /** The positive answer, for callers that name it so. */
    open fun onConfirm(dialog: DialogFragment) {}

    open fun onNegative(dialog: DialogFragment) {}

    open fun onNeutral(dialog: DialogFragment) {}

    open fun onItemSelected(dialog: DialogFragment, which: Int) {}

    /** The dialog was dismissed without an answer (back, a touch outside); a negative answer unless overridden. */
    open fun onCancel(dialog: DialogFragment) = onNegative(dialog)

    /** The dialog is on screen (its fragment has started). */
    open fun onDialogStarted(dialog: DialogFragment) {}

    /** The dialog went away, by a button, a cancel or a dismiss. */
    open fun onDismiss(dialog: DialogFragment) {}
}

typealias DialogCallbacks = DialogCallback

typealias DialogListener = DialogCallback

typealias DialogButtonListener = DialogCallback
