/*
 * Renders one tappable row for a Mention: an avatar beside its display name in bold and its
 * username prefixed with "@".
 */
package mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R
import mentions.Mention
import ui.avatar.Avatar

@Composable
fun MentionItem(
    modifier: Modifier,
    mention: Mention,
    onMentionSelected: (Mention) -> Unit,
    textColor: Color = colorResource(R.color.text_primary)
) {
    // The click sits on the outer Box, so a tap anywhere in the row, avatar included, passes this
    // mention to onMentionSelected.
    Box(modifier = modifier.clickable(onClick = { onMentionSelected(mention) })) {
        Row(modifier = Modifier.fillMaxWidth()) {
            // The display name is given to Avatar alongside the image URL, which may be null;
            // 12.dp padding is applied around the 32.dp avatar.
            Avatar(size = 32.dp, name = mention.displayName,imageUrl = mention.avatarUrl, modifier = Modifier.align(Alignment.CenterVertically).padding(12.dp))
            // Weight 1f lets the text column take all width left after the avatar.
            Column(modifier = Modifier.weight(1f).align(Alignment.CenterVertically)) {
                Text(
                    text = mention.displayName,
                    color = textColor,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "@${mention.username}",
                    color = textColor,
                    fontWeight = FontWeight.Normal
                )
            }
        }
    }
}
