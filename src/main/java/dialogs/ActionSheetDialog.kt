package dialogs

/**
 * A confirmation dialog set up by properties: its title (as text or a resource), its message, the
 * confirm and cancel buttons, and the [DialogListener] that hears the answer.
 */
class ActionSheetDialog : AlertDialogFragment() {
    @set:JvmName("assignTitle")
    var title: CharSequence? = null
        set(value) {
            field = value
            setTitle(value)
        }

    var titleRes: Int = 0
        set(value) {
            field = value
            setTitle(value)
        }

    @set:JvmName("assignMessage")
    var message: Int = 0
        set(value) {
            field = value
            setMessage(value)
        }

    var primaryButton: Int = 0
        set(value) {
            field = value
            setPositiveButton(value)
        }

    var cancelButton: Int = 0
        set(value) {
            field = value
            setNegativeButton(value)
        }

    @set:JvmName("assignListener")
    var listener: DialogListener? = null
        set(value) {
            field = value
            setCallback(value)
        }
}
