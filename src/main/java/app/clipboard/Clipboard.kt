package app.clipboard

import android.content.Context
import messages.AppLogger

/** Puts [text] on the clipboard and confirms with a toast of [message]. */
fun Context.copyToClipboardWithToast(text: String, message: CharSequence) = AppLogger.copyToClipboard(this, text, message)
