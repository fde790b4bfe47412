package app.util2

import android.util.Log
import java.util.Locale

/**
 * String.format in the default locale. A Throwable argument may also be given to `%e` (its
 * toString()) or `%E` (its full stack trace); a `-` flag before either is accepted.
 */
object StringFormatter {
    private val SPECIFIER = Regex("%(\\d+\\$)?([-#+ 0,(<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])")

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        var formatString = format
        var formatArgs: Array<out Any?> = args
        if (args.any { it is Throwable }) {
            val newArgs = arrayOf(*args)
            var next = 0
            formatString = SPECIFIER.replace(format) { match ->
                val conversion = match.groupValues[6]
                if (conversion == "%" || conversion == "n") return@replace match.value
                val explicit = match.groupValues[1]
                val index = when {
                    explicit.isNotEmpty() -> explicit.dropLast(1).toInt() - 1
                    match.groupValues[2].contains('<') -> next - 1
                    else -> next++
                }
                val arg = newArgs.getOrNull(index)
                if ((conversion == "e" || conversion == "E") && arg is Throwable) {
                    newArgs[index] = if (conversion == "E") Log.getStackTraceString(arg) else arg.toString()
                    "%${explicit}${if (match.groupValues[2].contains('<')) "<" else ""}s"
                } else {
                    match.value
                }
            }
            formatArgs = newArgs
        }
        return String.format(Locale.getDefault(), formatString, *formatArgs)
    }

    /** Fills the link targets into an HTML template. */
    @JvmStatic
    fun formatLinks(template: String, vararg urls: String): String = format(template, *urls)
}

/** Where the first argument specifier (`%s`, `%1$s`, `%d`, ...) of a string template starts; -1 when it has none. */
fun indexOfFirstFormatArg(template: String): Int =
    Regex("%%|%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[tT]?[a-zA-Z]").findAll(template)
        .firstOrNull { it.value != "%%" }?.range?.first ?: -1
