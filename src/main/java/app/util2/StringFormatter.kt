package app.util2

import java.util.Locale

/** String.format in the default locale. */
object StringFormatter {
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)

    /** Fills the link targets into an HTML template. */
    @JvmStatic
    fun formatLinks(template: String, vararg urls: String): String = format(template, *urls)
}
