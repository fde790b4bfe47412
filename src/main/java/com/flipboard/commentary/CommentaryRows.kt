/*
 * Builds the Compose pieces of the comment sheet: count headers; rows for comments, likes, flips
 * and mention suggestions; headers for an article, a status post or a flip attribution; and the
 * new-comment button. Each piece reads a Commentary, a FlipAttribution or the primary item of a
 * CommentaryUiState, and passes taps out through the callbacks it is given. Replies go out as
 * CommentaryEvent values, tapped links as ValidSectionLink and tapped mentions as Mention.
 * AuthorLine draws the avatar, name and time that several rows share. LinkedText draws text whose
 * links can be tapped.
 */
package com.flipboard.commentary

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.textview.FontFamilies
import avatar.UserAvatar
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import commentary2.CommentaryUiState
import commentary2.FlipAttribution
import flipboard.core.R
import mentionmodel.MentionTextState
import mentions.Mention

/**
 * These getters are read again in each composition, so the colour follows the current
 * configuration's resources instead of being fixed once.
 */
private val textPrimary @Composable get() = colorResource(com.flipboard.ui.core.R.color.text_primary)
private val textSecondary @Composable get() = colorResource(com.flipboard.ui.core.R.color.text_secondary)

/** "5 comments" above the list of comments. */
@Composable
fun CommentCountHeader(commentCount: Int) = CountHeader(pluralStringResource(R.plurals.comment_count_format, commentCount, commentCount))

/** "5 likes" above the people who liked the item. */
@Composable
fun LikesCountHeader(likeCount: Int) = CountHeader(pluralStringResource(R.plurals.like_count_format, likeCount, likeCount))

/** "5 flips" above the flips of the item. */
@Composable
fun FlipsCountHeader(flipCount: Int) = CountHeader(pluralStringResource(R.plurals.flip_count_format, flipCount, flipCount))

/**
 * The header functions above pass the count twice: once to choose the plural form and once as the
 * format argument, so a count of 1 gets the singular text.
 */
@Composable
private fun CountHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = textSecondary,
        style = FontFamilies.TextStyles.subtitle,
    )
}

/**
 * [text] with the words that [links] place in it ([ValidSectionLink.range]) shown as links;
 * tapping one calls [onLinkClicked] with its link.
 */
@Composable
fun LinkedText(text: String, links: List<ValidSectionLink>?, onLinkClicked: (ValidSectionLink) -> Unit, maxLines: Int = Int.MAX_VALUE) {
    // The spans from MentionTextState are offsets into text. The text is appended unchanged below,
    // so those offsets still point at the right characters in the annotated string.
    val state = MentionTextState.from(text, links)
    val linkColor = colorResource(com.flipboard.ui.core.R.color.brand_red)
    val annotated = buildAnnotatedString {
        append(text)
        state.mentionSpans.forEach { span ->
            addStyle(SpanStyle(color = linkColor, fontWeight = FontWeight.SemiBold), span.start, span.end)
            // The annotation stores only the mention id. A tap maps it back to the first link with
            // that remoteid, so two links that share a remoteid both open the first one.
            addStringAnnotation("link", span.mention.id, span.start, span.end)
        }
    }
    // With the tapped offset as both start and end, only the annotations covering that character
    // are returned. A tap outside every link finds none and does nothing.
    ClickableText(
        text = annotated,
        style = FontFamilies.TextStyles.labelSpaced.copy(color = textPrimary),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onClick = { offset ->
            annotated.getStringAnnotations("link", offset, offset).firstOrNull()?.let { annotation ->
                links?.firstOrNull { it.remoteid == annotation.item }?.let(onLinkClicked)
            }
        },
    )
}

/** The author's avatar, name and when they wrote, as a comment, like or flip starts. */
@Composable
private fun AuthorLine(name: String, avatarUrl: String?, dateCreated: Long, badge: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(32.dp, name, avatarUrl)
        Spacer(Modifier.width(8.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = name, color = textPrimary, style = FontFamilies.TextStyles.title)
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(text = badge, color = colorResource(com.flipboard.ui.core.R.color.brand_red), style = FontFamilies.TextStyles.caption)
                }
            }
            // dateCreated is in seconds, so it is multiplied by 1000 for DateUtils, which takes
            // milliseconds (60 becomes 60000). A value of 0 or less hides the time line, which is
            // how callers with no date hide it.
            if (dateCreated > 0) {
                Text(
                    text = DateUtils.getRelativeTimeSpanString(dateCreated * 1000).toString(),
                    color = textSecondary,
                    style = FontFamilies.TextStyles.caption,
                )
            }
        }
    }
}

/**
 * Returns null when the comment has no userid, so a reply to it then carries no mention. A missing
 * name or username becomes an empty string.
 */
private fun Commentary.authorMention(): Mention? = userid?.let { id ->
    Mention(id = id, displayName = authorDisplayName ?: "", username = authorUsername ?: "")
}

/**
 * Takes the urlsBySize entry with the greatest first component and returns its second. The result
 * is null when there is no image or the list is empty.
 */
private fun Commentary.avatarUrl(): String? = authorImage?.urlsBySize?.maxByOrNull { it.first }?.second

/**
 * One comment: its author (marked when they are the item's author, [authorId]), the text with its
 * mentions, and a reply button when [canReply]; tapping it opens its menu ([onCommentClicked]).
 */
@Composable
fun CommentRow(
    comment: Commentary,
    authorId: String?,
    canReply: Boolean,
    onReplyClicked: (CommentaryEvent) -> Unit,
    onMentionClicked: (Mention) -> Unit,
    onCommentClicked: () -> Unit,
) {
    // Falls back from display name to username to an empty string. The same name is shown and is
    // also put in the reply event.
    val name = comment.authorDisplayName ?: comment.authorUsername ?: ""
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onCommentClicked).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The badge appears only when authorId is known and equals the commenter's userid. A
        // comment with a null userid never gets it.
        AuthorLine(name, comment.avatarUrl(), comment.dateCreated, if (authorId != null && comment.userid == authorId) stringResource(R.string.author) else null)
        val text = comment.text
        if (!text.isNullOrEmpty()) {
            Spacer(Modifier.height(4.dp))
            // Tapped links in a comment are turned into Mention values built from the link's
            // remoteid, title and username, with empty strings for missing parts.
            LinkedText(text, comment.sectionLinks, onLinkClicked = { link ->
                onMentionClicked(Mention(id = link.remoteid, displayName = link.title ?: "", username = link.username ?: ""))
            })
        }
        if (canReply) {
            // The event names this comment as the parent, so the reply attaches to it. It carries
            // the author's mention when they have a userid.
            Text(
                text = stringResource(R.string.reply_button),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { onReplyClicked(CommentaryEvent(comment.id, name, comment.text, comment.authorMention())) },
                color = textSecondary,
                style = FontFamilies.TextStyles.subtitle,
            )
        }
    }
}

/** One person who liked the item; tapping opens their profile. */
@Composable
fun LikeRow(like: Commentary, commentItem: CommentaryUiState, onLinkClicked: (ValidSectionLink) -> Unit) {
    val name = like.authorDisplayName ?: like.authorUsername ?: ""
    // Prefers the link whose userID is the liker's userid, then the first link of type "user".
    // With no links, or no match, the row cannot be tapped.
    val profile = like.sectionLinks?.let { links -> links.firstOrNull { it.userID == like.userid } ?: links.firstOrNull { it.type == "user" } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = profile != null) { profile?.let(onLinkClicked) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AuthorLine(name, like.avatarUrl(), like.dateCreated)
    }
}

/** One flip of the item: who flipped it, into which magazine, and their caption. */
@Composable
fun FlipRow(flip: Commentary, onLinkClicked: (ValidSectionLink) -> Unit) {
    val name = flip.authorDisplayName ?: flip.authorUsername ?: ""
    // Only the first magazine link is used. Without one, the "flipped into" line is left out.
    val magazine = flip.sectionLinks?.firstOrNull { it.type == "magazine" }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        AuthorLine(name, flip.avatarUrl(), flip.dateCreated)
        if (magazine != null) {
            Text(
                text = stringResource(R.string.flipped_into_format, magazine.title ?: ""),
                modifier = Modifier.padding(top = 4.dp).clickable { onLinkClicked(magazine) },
                color = textSecondary,
                style = FontFamilies.TextStyles.subtitle,
            )
        }
        val text = flip.text
        if (!text.isNullOrEmpty()) {
            // The caption's links go straight to onLinkClicked, unlike CommentRow, which turns
            // them into mentions.
            LinkedText(text, flip.sectionLinks, onLinkClicked)
        }
    }
}

/** The button at the foot of the sheet that starts a comment on the item itself. */
@Composable
fun CommentFab(commentItem: CommentaryUiState, onReplyClicked: (CommentaryEvent) -> Unit) {
    // A null parent makes this a comment on the item itself, with no mention added.
    FloatingActionButton(
        onClick = { onReplyClicked(CommentaryEvent(null, commentItem.primary.authorName, null, null)) },
        containerColor = colorResource(com.flipboard.ui.core.R.color.brand_red),
    ) {
        Icon(painterResource(R.drawable.ic_blnc_comment), contentDescription = stringResource(R.string.new_comment), tint = Color.White)
    }
}

/** The head of the sheet for a status post: its author and its text with links. */
@Composable
fun StatusHeader(commentItem: CommentaryUiState, expandCaption: Boolean, onLinkClicked: (ValidSectionLink) -> Unit) {
    val primary = commentItem.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(com.flipboard.ui.core.R.color.surface_secondary))
            .padding(16.dp),
    ) {
        // No avatar URL and a date of 0 are passed, so the line shows the initial fallback and no
        // time.
        primary.authorName?.let { AuthorLine(it, null, 0) }
        primary.text?.let {
            Spacer(Modifier.height(8.dp))
            // A collapsed caption stops at 5 lines with an ellipsis; expandCaption removes the
            // limit.
            LinkedText(it, primary.linkedHashtags, onLinkClicked, maxLines = if (expandCaption) Int.MAX_VALUE else 5)
        }
    }
}

/** The head of the sheet for an article: its image, title and author. It stays on top of the list. */
@Composable
fun ItemHeader(commentItem: CommentaryUiState) {
    val primary = commentItem.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(com.flipboard.ui.core.R.color.surface_primary))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an image URL the image slot is left out, and the text column takes the whole
        // row.
        if (primary.imageUrl != null) {
            AsyncImage(
                model = primary.imageUrl,
                contentDescription = primary.title,
                modifier = Modifier.width(64.dp).height(64.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // weight(1f) gives the text the width that remains after the 64dp image and the 12dp gap.
        Column(modifier = Modifier.weight(1f)) {
            // Shows the title, then the text, then an empty string, so the header never fails on a
            // missing title.
            Text(
                text = primary.title ?: primary.text ?: "",
                color = textPrimary,
                style = FontFamilies.TextStyles.title,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            primary.authorName?.let {
                Text(text = it, color = textSecondary, style = FontFamilies.TextStyles.caption)
            }
        }
    }
}

/**
 * Who flipped the item and into which magazine, with their caption; a reply button when a reply
 * callback is given and the item takes comments.
 */
@Composable
fun FlipAttributionHeader(
    attribution: FlipAttribution,
    commentItem: CommentaryUiState,
    expandCaption: Boolean,
    onLinkClicked: (ValidSectionLink) -> Unit,
    onReplyClicked: ((CommentaryEvent) -> Unit)?,
) {
    val name = attribution.authorDisplayName ?: ""
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // A missing date becomes 0, which hides the time in AuthorLine.
        AuthorLine(name, attribution.authorAvatarUrl, attribution.dateCreated ?: 0)
        attribution.targetMagazineTitle?.let {
            Text(text = stringResource(R.string.flipped_into_format, it), color = textSecondary, style = FontFamilies.TextStyles.subtitle)
        }
        attribution.captionText?.let {
            Spacer(Modifier.height(4.dp))
            // Here a collapsed caption stops at 3 lines, not the 5 used in StatusHeader.
            LinkedText(it, attribution.sectionLinks, onLinkClicked, maxLines = if (expandCaption) Int.MAX_VALUE else 3)
        }
        // Both conditions must hold: a null callback hides the button even when the item takes
        // comments. The reply has no parent and quotes the caption.
        if (onReplyClicked != null && commentItem.isCommentable) {
            Text(
                text = stringResource(R.string.reply_button),
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { onReplyClicked(CommentaryEvent(null, name, attribution.captionText, null)) },
                color = textSecondary,
                style = FontFamilies.TextStyles.subtitle,
            )
        }
    }
}

/** A profile offered while the user types "@name": avatar, name and handle. */
@Composable
fun MentionSuggestionRow(mention: Mention, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(32.dp, mention.displayName, mention.avatarUrl)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(text = mention.displayName, color = textPrimary, style = FontFamilies.TextStyles.title)
            // The handle is left out when username is blank. Mentions built in this file fill a
            // missing username with an empty string, so this case does occur.
            if (mention.username.isNotBlank()) {
                Text(text = "@${mention.username}", color = textSecondary, style = FontFamilies.TextStyles.caption)
            }
        }
    }
}
