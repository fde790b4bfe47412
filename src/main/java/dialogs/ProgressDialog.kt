package dialogs

/** A spinner with a message (a string resource), shown while a request runs. */
class ProgressDialog : ProgressDialogFragment() {
    @set:JvmName("assignMessage")
    var message: Int = 0
        set(value) {
            field = value
            setMessage(value)
        }
}
