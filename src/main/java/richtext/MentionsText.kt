package richtext

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import mentionmodel.MentionTextState
import mentions.Mention

/**
 * The text of [mentionsString] with its mentions in the brand colour. A tap on a mention calls
 * [onMentionClick] with it; a tap anywhere else calls [onClick].
 */
@Composable
fun MentionsText(
    modifier: Modifier,
    mentionsString: MentionTextState,
    onMentionClick: (Mention) -> Unit,
    style: TextStyle,
    maxLines: Int = Int.MAX_VALUE,
    onClick: () -> Unit = {},
) {
    val mentionColor = colorResource(com.flipboard.ui.core.R.color.brand_red)
    val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary)
    val spans = mentionsString.mentionSpans
    val annotated = buildAnnotatedString {
        append(mentionsString.text)
        spans.forEachIndexed { index, span ->
            addStyle(SpanStyle(color = mentionColor), span.start, span.end)
            addStringAnnotation(MENTION_TAG, index.toString(), span.start, span.end)
        }
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = style.copy(color = textColor),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onClick = { offset ->
            val hit = annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()
            if (hit != null) onMentionClick(spans[hit.item.toInt()].mention) else onClick()
        },
    )
}

private const val MENTION_TAG = "mention"
