package textfield

import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import app.ui.textview.FontFamilies
import mentionmodel.MentionTextState

/**
 * A text field whose mentions (as [mentionsString] places them) show in the brand colour. The
 * characters are those of [value]; only their style changes.
 */
@Composable
fun MentionsTextField(
    modifier: Modifier = Modifier,
    mentionsString: MentionTextState,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    placeholder: String? = null,
    maxLines: Int = 1,
    singleLine: Boolean = true,
) {
    val mentionColor = colorResource(com.flipboard.ui.core.R.color.brand_red)
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = FontFamilies.TextStyles.labelSpaced.copy(color = colorResource(com.flipboard.ui.core.R.color.text_primary)),
        placeholder = placeholder?.let { { Text(it) } },
        maxLines = maxLines,
        singleLine = singleLine,
        visualTransformation = { text ->
            val styled = buildAnnotatedString {
                append(text)
                mentionsString.mentionSpans.forEach { span ->
                    if (span.end <= text.length) {
                        addStyle(SpanStyle(color = mentionColor, fontWeight = FontWeight.SemiBold), span.start, span.end)
                    }
                }
            }
            TransformedText(styled, OffsetMapping.Identity)
        },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
