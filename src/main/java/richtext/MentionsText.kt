/*
 * Draws tappable text with coloured mentions: each mention span gets the brand colour and a string
 * annotation holding its index in mentionSpans. A tap reads the annotation at the tapped offset
 * and maps it back to that span, so the annotated text and the spans list must keep the same
 * order. Each layout reports whether lines were cut, which decides whether a tap expands the text.
 */
package richtext

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import mentionmodel.MentionTextState
import mentions.Mention

/**
 * The text of [mentionsString] with its mentions in the brand colour, in [color] (the theme's text
 * colour unless given). A tap on a mention calls [onMentionClick] with it; a tap anywhere else calls
 * [onClick], or, on [expandable] text cut at [maxLines], first shows the whole text.
 */
@Composable
fun MentionsText(
    modifier: Modifier,
    mentionsString: MentionTextState,
    onMentionClick: (Mention) -> Unit,
    style: TextStyle,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    expandable: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Remembered across recompositions; once true, maxLines is lifted and nothing here sets it
    // back to false.
    var expanded by remember { mutableStateOf(false) }
    // Set from each layout's hasVisualOverflow, so expandable text only expands on a tap when it
    // is actually cut.
    var cut by remember { mutableStateOf(false) }
    val mentionColor = colorResource(com.flipboard.ui.core.R.color.brand_red)
    val textColor = if (color != Color.Unspecified) color else colorResource(com.flipboard.ui.core.R.color.text_primary)
    val spans = mentionsString.mentionSpans
    val annotated = buildAnnotatedString {
        append(mentionsString.text)
        spans.forEachIndexed { index, span ->
            addStyle(SpanStyle(color = mentionColor), span.start, span.end)
            // The annotation's item is the span's index as a string, so the third span gets "2",
            // which the tap handler turns back into an index with toInt.
            addStringAnnotation(MENTION_TAG, index.toString(), span.start, span.end)
        }
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = style.copy(color = textColor),
        maxLines = if (expanded) Int.MAX_VALUE else maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { cut = it.hasVisualOverflow },
        onClick = { offset ->
            val hit = annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()
            when {
                hit != null -> onMentionClick(spans[hit.item.toInt()].mention)
                // A tap on cut text expands it first; once it is expanded, later taps go to
                // onClick.
                expandable && cut && !expanded -> expanded = true
                else -> onClick()
            }
        },
    )
}

private const val MENTION_TAG = "mention"
