/*
 * Shows mention-styled text either as an expandable block or as plain clickable text, chosen from
 * expandable and maxLines. Both branches share one styled string built from the mention state and
 * one click handler that first tries to resolve the tapped offset to a mention. Each branch uses
 * only some of the parameters: overflow and onTextLayout reach only the plain text, while
 * maxWidth, lineHeight, showLessEnabled and onExpandClick reach only the expandable one.
 */
package mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import model.Mention
import model.MentionTextState
import textview.ExpandableText
import app.ui.textview.TextStyles

/**
 * Displays text with mentions highlighted and clickable.
 *
 * A click on a mention goes to [onMentionSelected]; any other click goes to [onMentionClick].
 *
 * By default, text is not expandable. Set [expandable] together with a limited [maxLines]
 * to enable the expandable text; [showLessEnabled] lets it collapse again.
 */
@Composable
fun TextWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionTextState,
    onMentionSelected: (Mention) -> Unit,
    textStyle: TextStyle = TextStyles.Label.labelBold,
    color: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    maxWidth: Dp? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    lineHeight: TextUnit = TextUnit.Unspecified,
    expandable: Boolean = false,
    showLessEnabled: Boolean = false,
    onMentionClick: ((Int) -> Unit)? = null,
    onExpandClick: (() -> Unit)? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    // The string is rebuilt on every recomposition, and the same color fills both color arguments.
    val annotatedString = mentionsString.toSegments().toAnnotatedString(textStyle, color, color)

    // handleMentionClick receives the offset and a list copy of the mentions. Only when it returns
    // false does the click fall through to onMentionClick, and a null onMentionClick drops the
    // click silently.
    val onClick = { offset: Int ->
        if (!handleMentionClick(annotatedString, offset, mentionsString.mentions.toList(), onMentionSelected)) {
            onMentionClick?.invoke(offset)
        }
    }

    Column(modifier = modifier) {
        // For example, expandable = true with maxLines = 3 takes this branch. expandable = true
        // with the default Int.MAX_VALUE falls through to ClickableText, because there is no line
        // limit to collapse.
        if (expandable && maxLines != Int.MAX_VALUE) {
            val style = textStyle.copy(color = color)
            val moreText = stringResource(flipboard.core.R.string.more_button)
            val lessText = stringResource(flipboard.core.R.string.less_button)
            val handleClick = remember(onClick) { { offset: Int -> onClick(offset) } }
            ExpandableText(
                text = annotatedString,
                modifier = Modifier,
                textStyle = style,
                color = color,
                maxWidth = maxWidth,
                maxLines = maxLines,
                lineHeight = lineHeight,
                showMoreText = moreText,
                showLessText = lessText,
                showLessEnabled = showLessEnabled,
                onClick = handleClick,
                onExpandClick = onExpandClick
            )
        } else {
            val style = textStyle.copy(color = color)
            // The wrapper always gives ClickableText a non-null callback, so a null onTextLayout
            // becomes a no-op.
            val handleTextLayout: (TextLayoutResult) -> Unit = remember(onTextLayout) {
                { textLayoutResult -> onTextLayout?.invoke(textLayoutResult) }
            }
            val handleClick = remember(onClick) { { offset: Int -> onClick(offset) } }
            ClickableText(
                text = annotatedString,
                style = style,
                overflow = overflow,
                maxLines = maxLines,
                onTextLayout = handleTextLayout,
                onClick = handleClick
            )
        }
    }
}
