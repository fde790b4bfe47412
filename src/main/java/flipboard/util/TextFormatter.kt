package flipboard.util

import androidx.core.text.HtmlCompat

/** Texts from the server as they are shown: a title's entities and markup rendered. */
object TextFormatter {
    @JvmStatic
    fun format(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
