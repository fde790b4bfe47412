/*
 * Draws the reply header as a full-width column on the secondary surface colour. The first line
 * puts the name into a translated format string; the second line, shown only when there is text,
 * is limited to two lines and cut off with an ellipsis.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.textview.FontFamilies

/** Above the new-comment field: whom the reply goes to, and the start of what they wrote. */
@Composable
fun ReplyingToHeader(name: String, text: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(
            text = stringResource(flipboard.core.R.string.replying_to_format, name),
            color = colorResource(com.flipboard.ui.core.R.color.text_secondary),
            style = FontFamilies.TextStyles.subtitle,
        )
        // Null, empty and whitespace-only text all leave out the second line, so the header
        // shrinks to the name alone.
        if (!text.isNullOrBlank()) {
            Text(
                text = text,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary),
                style = FontFamilies.TextStyles.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
