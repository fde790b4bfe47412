package helpers

import android.content.Context
import flipboard.core.R
import messages.AppLogger

/** Puts [text] on the clipboard and says so. */
fun Context.copyToClipboard(text: String) = AppLogger.copyToClipboard(this, text, R.string.copied_to_clipboard)
