/*
 * Draws three Compose headers: a context item with image, title and subtitle; a context status
 * with mention-aware text; and a flip attribution row. The attribution row shows an optional
 * caption, then the author avatar, a clickable "flipped by" line, a relative date, and reply and
 * overflow buttons. Colours depend on whether the attribution belongs to a context item, and if so
 * whether that item is a status. buildAttributionText makes the clickable line. It tags the author
 * and magazine ranges with a "link" annotation, and the click handler in
 * FlipAttributionWithCaption reads that annotation back to pick a callback.
 */
package commentary2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.textview.AppTypography.ButtonStyles
import app.ui.textview.AppTypography.TextStyles
import app.ui.textview.AppTypography.UppercaseStyles
import app.util.getRelativeTime
import coil.compose.AsyncImage
import coil.request.ImageRequest
import flipboard.core.R
import mentions.Mention
import mentionmodel.MentionTextState
import mentions.TextWithMentions
import ui.avatar.Avatar

/**
 * Header showing a context item's image, title and subtitle.
 */
@Composable
fun ContextItemHeader(
    contextItem: ContextItem,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(color = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse))
            .padding(16.dp)) {
        Row(Modifier.wrapContentHeight().fillMaxWidth()) {

            // The image and its 8dp spacer appear only when imageUrl is non-null, so without an
            // image the text column starts at the row's left edge with no gap.
            contextItem.imageUrl?.let { imageUrl ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl).crossfade(true).build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(shape = RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop)
                Spacer(modifier = Modifier.width(8.dp))
            }

            Column(verticalArrangement = Arrangement.Center) {
                // The 4dp spacer sits inside this let, so a missing title leaves no empty gap
                // above the subtitle.
                contextItem.title?.let {
                    Text(it,
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = UppercaseStyles.uppercaseSmall)
                    Spacer(modifier = Modifier.height(4.dp))
                }

                contextItem.subtitle?.let {
                    Text(it,
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_secondary_reverse),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyles.headline)
                }
            }
        }
    }
}

/**
 * Header showing a context item's status text with mentions, followed by its subtitle.
 */
@Composable
fun ContextStatusHeader(
    contextItem: ContextItem,
    onMentionsEnabled: Boolean,
    onMentionSelected: (Mention) -> Unit) {
    Column(modifier = Modifier.wrapContentHeight().fillMaxWidth().background(color=colorResource(id = R.color.note_surface_primary)).padding(16.dp)) {
        contextItem.statusText?.let {
            // MentionTextState.from pairs the status text with the item's section links to build
            // mention text. Mentions react to taps only when onMentionsEnabled is true, and the
            // text wraps to at most five lines.
            TextWithMentions(
                text=MentionTextState.from(it, contextItem.sectionLinks),
                onMentionSelected = onMentionSelected,
                style= UppercaseStyles.uppercaseMedium,
                color=colorResource(id = com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 5,
                softWrap = true,
                isClickable = onMentionsEnabled,
            )
        }

        // Both a non-null subtitle and a false hideSubtitle are needed. The 8dp spacer is inside
        // the branch, so a hidden subtitle adds no trailing space.
        if (contextItem.subtitle != null && !contextItem.hideSubtitle) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(contextItem.subtitle,
                color = colorResource(id = R.color.gray_medium_light),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.headline)
        }
    }
}

/**
 * Shows an attribution row whose colours and content depend on the attribution. Author taps come
 * from both the avatar and the author link range, and magazine taps come only from the magazine
 * link range.
 */
@Composable
fun FlipAttributionWithCaption(
    flipAttribution: FlipAttribution,
    imgSrc: String?,
    mentionsEnabled: Boolean,
    buttonsEnabled: Boolean,
    overflowOptions : List<OverflowOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // There are three cases: a status context item uses note_surface_primary, the same colour as
    // ContextStatusHeader; a non-status context item uses note_surface_secondary; any other
    // attribution uses surface_secondary.
    val backgroundColor = when {
        flipAttribution.isContextItem() -> {
            if (flipAttribution.contextItemIsStatus) R.color.note_surface_primary else R.color.note_surface_secondary
        }
        else -> com.flipboard.ui.core.R.color.surface_secondary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = backgroundColor))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // This single colour is reused for the caption, the link text, and the reply and overflow
        // icons, so all of them switch together for context items.
        val textColor = colorResource(
            id = when {
                flipAttribution.isContextItem() -> com.flipboard.ui.core.R.color.text_primary_reverse
                else ->  com.flipboard.ui.core.R.color.text_primary
            }
        )

        // The caption is left out whenever contextItemIsStatus is true, even if captionText is
        // set.
        if (flipAttribution.captionText != null && !flipAttribution.contextItemIsStatus) {
            TextWithMentions(
                text = MentionTextState.from(flipAttribution.captionText, flipAttribution.sectionLinks),
                onMentionSelected = onMentionSelected,
                style = TextStyles.headline,
                color = textColor,
                maxLines = 5,
                softWrap = true,
                isClickable = mentionsEnabled,
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            // A null author name becomes an empty title.
            Avatar(
                size = 40.dp,
                title = flipAttribution.authorDisplayName ?: "",
                url = flipAttribution.getAuthorAvatarUrl(),
                token = imgSrc,
                borderColor = colorResource(id = com.flipboard.ui.core.R.color.border_stroke),
                onClick = onClickAuthor)

            Spacer(modifier = Modifier.width(8.dp))

            // The 1f weight gives this column all the width left over, which keeps the reply and
            // overflow buttons pinned to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                val builder = buildAttributionText(
                    flipAttribution,
                    LocalContext.current,
                    colorResource(
                        id = when {
                            flipAttribution.isContextItem() -> R.color.gray_medium_light
                            else -> com.flipboard.ui.core.R.color.text_tertiary
                        }
                    )
                )

                // A null result means there is no usable author name, so no attribution line is
                // drawn, but the date below can still appear.
                builder?.let { textContent ->
                    val linkTextStyle = ButtonStyles.buttonMediumUnused.copy(color = textColor)
                    // The tapped offset is matched against "link" annotations only. Taps on the
                    // coloured middle span, which has a style but no annotation, do nothing.
                    ClickableText(
                        text = textContent,
                        style = linkTextStyle,
                    ) { offset ->
                        textContent.getStringAnnotations("link", offset, offset)
                            .firstOrNull()?.let { range ->
                                when (range.item) {
                                    "author" -> onClickAuthor()
                                    "magazine" -> onClickMagazine()
                                }
                            }
                    }
                }

                val dateString: String? =
                    flipAttribution.dateCreated?.let { date ->
                        getRelativeTime(date, LocalContext.current, false)
                    }
                // Only a status context item uses cta_gray. A non-status context item uses
                // gray_medium_light, and any other attribution uses text_tertiary.
                val dateColor = when {
                    flipAttribution.isContextItem() -> when {
                        flipAttribution.contextItemIsStatus -> R.color.cta_gray
                        else -> R.color.gray_medium_light
                    }
                    else -> com.flipboard.ui.core.R.color.text_tertiary
                }

                dateString?.let {
                    Text(text = dateString, color = colorResource(id = dateColor), style= TextStyles.labelSpaced)
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The reply button is optional, but both 8dp spacers stay. When the reply button is
            // hidden, the overflow button sits 16dp from the text column.
            if (buttonsEnabled) {
                ReplyButton(modifier = Modifier.size(32.dp), color = textColor, clickAction = onReplySelect)
            }
            Spacer(modifier = Modifier.width(8.dp))
            OverflowMenuButton(Modifier.size(32.dp), textColor, null, overflowOptions)
        }
    }
}

/**
 * Builds the attribution line for the author and, when present, the target magazine.
 * Clickable parts carry a "link" annotation naming what was clicked.
 */
private fun buildAttributionText(
    flipAttribution: FlipAttribution,
    context: Context,
    spanColor: Color
): AnnotatedString? {
    // The first branch needs both the magazine title and the author name to be non-blank. If only
    // the author is present, the second branch gives just the name. If the author is blank, the
    // result is null whatever the magazine is.
    return when {
        !flipAttribution.targetMagazineTitle.isNullOrBlank() && !flipAttribution.authorDisplayName.isNullOrBlank() -> {
            val fullString = context.getString(R.string.flipped_by_user_in_magazine_format, flipAttribution.authorDisplayName, flipAttribution.targetMagazineTitle)

            buildAnnotatedString {
                append(fullString)
                // The author link covers offsets 0 up to the name's length, measured from the
                // start of the formatted string. For a name "Ana" that is 0–3.
                addStringAnnotation("link", "author", 0, flipAttribution.authorDisplayName.length)

                // lastIndexOf finds the title's final occurrence, so a title that also appears
                // earlier in the text is still located at its later position.
                val magazineTitleLocation = fullString.lastIndexOf(flipAttribution.targetMagazineTitle)
                // Colour the text between the author name and the magazine title
                addStyle(
                    style = SpanStyle(color = spanColor),
                    start = fullString.indexOf(flipAttribution.authorDisplayName) + flipAttribution.authorDisplayName.length,
                    end = magazineTitleLocation)

                // The magazine link runs from the title's start to the end of the whole string, so
                // any text after the title is also clickable as the magazine.
                addStringAnnotation("link", "magazine", magazineTitleLocation, fullString.length)
            }

        }
        // Without a magazine title, the line is only the author name, and the whole name is one
        // author link.
        !flipAttribution.authorDisplayName.isNullOrBlank() -> {
            buildAnnotatedString {
                append(flipAttribution.authorDisplayName)
                addStringAnnotation("link", "author", 0, flipAttribution.authorDisplayName.length)
            }
        }
        else -> null
    }
}
