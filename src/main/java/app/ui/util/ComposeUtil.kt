/*
 * Builds an AnnotatedString from a string resource with one format argument, coloring the
 * substituted text with a color resource.
 */
package app.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import app.util2.indexOfFirstFormatArg

object ComposeUtil {

    @Composable
    fun applyColorToStringWithFormatArg(colorId: Int, textId: Int, formatArg: String): AnnotatedString {
        // The index comes from the unformatted template but is used in the formatted text, so it
        // matches only while text before the placeholder keeps its length after formatting.
        val index = indexOfFirstFormatArg(stringResource(textId))
        return if (index == -1) {
            AnnotatedString(stringResource(textId, formatArg))
        } else {
            AnnotatedString(
                stringResource(textId, formatArg), spanStyles = listOf(
                    AnnotatedString.Range(
                        SpanStyle(
                            color = colorResource(colorId)
                        ), start = index, end = index + formatArg.length
                    )
                )
            )
        }
    }
}
