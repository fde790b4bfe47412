package app.dialog

/** The error dialogs of the magazine screens: the app's alert dialog (title, message, OK). */
typealias ErrorDialog = dialogs.AlertDialogFragment
