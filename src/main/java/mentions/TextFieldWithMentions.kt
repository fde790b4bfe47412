/*
 * Renders a text input whose displayed text carries mention styling, with an optional error
 * caption beneath it. The caller owns the TextFieldValue and receives each edit through
 * onValueChange. The mention state is read separately and converted into styled segments whenever
 * the field applies its visual transformation. Both inputs must describe text of the same length,
 * because the field's cursor and selection offsets pass through the transformation unchanged.
 */
package mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.dp
import mentionmodel.MentionTextState
import textfield.AppTextFieldDefaults
import app.ui.textview.TextStyles

/**
 * The color parameters default to theme resources. textColor, cursorColor and errorColor feed only
 * the mention styling built for display. The field's own colors come from AppTextFieldDefaults
 * instead.
 */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionTextState,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = TextStyles.Label.labelBold,
    textColor: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    errorColor: Color = colorResource(flipboard.core.R.color.brand_red),
    cursorColor: Color = colorResource(com.flipboard.ui.core.R.color.text_primary),
    showError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
){
    Column(
        modifier = modifier
    ){
        // weight(1f) sizes the field from the height the Column has left once the optional error
        // caption is measured.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = textStyle,
            // The shown text is always rebuilt from the mentions state, not from the typed text
            visualTransformation = {
                TransformedText(
                    mentionsString.toSegments().toAnnotatedString(textStyle, textColor, cursorColor, errorColor),
                    OffsetMapping.Identity
                )
            },
            colors = AppTextFieldDefaults.colors(),
            placeholder = {
                if(placeholder != null) {
                    Text(text = placeholder, style = textStyle)
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines
        )

        // The caption appears only when showError is set and a message exists. If showError is set
        // with a null message, nothing is shown below the field.
        if(showError && errorMessage != null){
            Text(
                text = errorMessage,
                modifier = Modifier.padding(8.dp),
                color = colorResource(flipboard.core.R.color.brand_red),
                style = MaterialTheme.typography.caption
            )
        }
    }
}
