/*
 * Builds annotated strings from string resources, colouring each formatted argument where it
 * appears in the filled-in text.
 */
package strings

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** Strings with parts set apart. */
object StyledStrings {
    /** The string [format] filled with [args], each argument drawn in the colour [highlightColor]. */
    @Composable
    fun formatHighlighted(@ColorRes highlightColor: Int, @StringRes format: Int, vararg args: String): AnnotatedString {
        val text = stringResource(format, *args)
        val color = colorResource(highlightColor)
        return buildAnnotatedString {
            append(text)
            // The search resumes after the previous match, so repeated arguments colour successive
            // occurrences: with args "Bo" and "Bo" in "Bo met Bo", the first matches at 0, from
            // becomes 2, and the second matches at 7.
            var from = 0
            args.forEach { arg ->
                val start = text.indexOf(arg, from)
                // An argument that is empty or not found is skipped and leaves from unchanged.
                if (start >= 0 && arg.isNotEmpty()) {
                    addStyle(SpanStyle(color = color), start, start + arg.length)
                    from = start + arg.length
                }
            }
        }
    }
}
