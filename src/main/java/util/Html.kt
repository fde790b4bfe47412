package util

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** The text read as HTML: tags such as <b> become styled spans. */
fun String.formatAsHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
