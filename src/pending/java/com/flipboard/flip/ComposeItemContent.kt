/*
 * Builds a lazy-list item for the composer header: an avatar beside a text field that supports
 * mentions, with a hint chosen by the kind of content attached. The returned lambda runs only
 * inside a LazyItemScope, so callers hand it to a lazy list rather than call it directly. The
 * caller owns textValue and mentionState, and every edit goes back through onValueChange.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.textview.TextStyles
import com.flipboard.flip.FlipContentItem.Fetching
import com.flipboard.flip.FlipContentItem.FetchingError
import com.flipboard.flip.FlipContentItem.ImageWithText
import com.flipboard.flip.FlipContentItem.SelectedWebsite
import com.flipboard.flip.FlipContentItem.UploadedImage
import com.flipboard.flip.FlipContentItem.Uploading
import com.flipboard.flip.FlipContentItem.UploadingError
import flipboard.core.R
import mention.MentionTextState
import mentions.TextFieldWithMentions
import ui.avatar.Avatar

/**
 * Returns a composable lambda instead of emitting UI. The parameters are captured when the lambda
 * is built and read each time the item recomposes.
 */
internal fun ComposeItemContent(
    name: String,
    handle: String,
    item: FlipContentItem,
    domain: String,
    mentionState: MentionTextState,
    textValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            size = 40.dp,
            name = name,
            avatarUrl = handle,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))

        // The hint depends on the item type. The three upload states share the image hint, and the
        // three fetch states share the link hint. Any other item type falls through to the domain
        // check below.
        val hintString = when (item) {
            is Uploading,
            is UploadingError,
            is UploadedImage -> stringResource(R.string.flip_compose_caption_placeholder_image)

            is Fetching,
            is FetchingError,
            is SelectedWebsite -> stringResource(R.string.flip_compose_caption_placeholder_link)

            is ImageWithText -> stringResource(R.string.flip_compose_caption_placeholder_with_image_text)

            else -> {
                // Only an exact, case-sensitive match of domain against this literal gets the
                // default hint. Any other value, including an empty string, gets the external
                // hint.
                if (domain != "flipboard") {
                    stringResource(R.string.flip_compose_caption_placeholder_external)
                } else {
                    stringResource(R.string.flip_compose_caption_placeholder_default)
                }
            }
        }

        // Keying remember on onValueChange keeps one wrapper lambda across recompositions. A new
        // wrapper is built only when the caller passes a different callback. maxLines limits the
        // field to twenty lines.
        TextFieldWithMentions(
            state = mentionState,
            value = textValue,
            onValueChange = remember(onValueChange) { { onValueChange(it) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            maxLines = 20,
            textStyle = TextStyles.Label.bold,
            hint = hintString
        )
        // This trailing gap matches the one after the avatar and keeps the text field away from
        // the row's end edge.
        Spacer(modifier = Modifier.width(8.dp))
    }
}
