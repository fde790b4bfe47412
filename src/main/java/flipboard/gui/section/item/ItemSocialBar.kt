package flipboard.gui.section.item

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.commentary.CommentaryMapper.toCommentary
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.service.Section
import links.SectionLinkUtils
import mentionmodel.MentionTextState
import mentions.Mention

/**
 * The social bar of a feed item: the words its author posted with it (mentions tappable, a tap
 * elsewhere on them opens the comment's actions), who posted it and where it went (each opening its
 * section), the item's like and comment counts, and the button of the item's menu. The words are
 * drawn one [TextSize] smaller at a time until they fit, then clipped. The bar follows the item's
 * commentary: a like or a new comment draws it again.
 */
class ItemSocialBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractComposeView(context, attrs) {

    /** The sizes the words step through, largest first; the smallest steps down to itself. */
    enum class TextSize(val sp: Int) {
        LARGE(22), MEDIUM(18), SMALL(15);

        val sizeDown: TextSize get() = entries[minOf(ordinal + 1, entries.size - 1)]
    }

    private var isNGL = false
    private var parentItem: FeedItem? = null
    private var section: Section? = null
    private var item: FeedItem? = null
    private var commentary by mutableStateOf<Commentary?>(null)
    private var likeCount by mutableStateOf(0)
    private var commentCount by mutableStateOf(0)
    private val commentaryListener = CommentaryChangedListener(this)

    /** In the next-generation layout the words start at the largest size, elsewhere one smaller. */
    fun setNGL(ngl: Boolean) {
        isNGL = ngl
    }

    /**
     * Shows [item] of [section]; [parentItem] is the group the item is shown in, when there is one:
     * the menu button then opens the group's menu.
     */
    fun setFeedItem(parentItem: FeedItem?, section: Section, item: FeedItem) {
        this.item?.removeObserver(commentaryListener)
        this.parentItem = parentItem
        this.section = section
        this.item = item
        item.addObserver(commentaryListener)
        refreshCommentary(item)
    }

    /** Takes the comment and counts of [item] as they are now (an item no longer shown is ignored). */
    fun refreshCommentary(item: FeedItem) {
        if (item !== this.item) return
        val magazineTarget = section?.takeIf { it.isMagazine }?.meta?.magazineTarget
        commentary = item.toCommentary().copy(magazineTarget = magazineTarget)
        likeCount = item.commentary.likeCount
        commentCount = item.commentary.commentCount
    }

    /** Opens the menu of the item (or of the group it is shown in). */
    fun openContentMenu() {
        val shown = parentItem ?: item ?: return
        val section = section ?: return
        val activity = flipboardActivity() ?: return
        ItemOverflowMenu.showItemMenu(activity, shown, section, NAV_FROM, shown.sourceURL.orEmpty(), "social_bar")
    }

    fun openSectionLink(link: ValidSectionLink) {
        SocialActionRouter.openSectionLink(context, link, NAV_FROM)
    }

    /** Opens the profile [mention] of [commentary] stands for, by the comment's own link to it when it has one. */
    fun onMentionSelected(commentary: Commentary, mention: Mention) {
        val link = commentary.sectionLinks?.firstOrNull { it.remoteid == mention.id }
            ?: ValidSectionLink(remoteid = mention.id, type = "user", title = mention.displayName, username = mention.username, url = mention.url)
        openSectionLink(link)
    }

    private fun flipboardActivity(): FlipboardActivity? {
        var context: Context? = context
        while (context is ContextWrapper) {
            if (context is FlipboardActivity) return context
            context = context.baseContext
        }
        return null
    }

    @Composable
    override fun Content() {
        val commentary = commentary ?: return
        val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary)
        val secondaryColor = colorResource(R.color.text_secondary)
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            val text = commentary.text
            if (!text.isNullOrBlank()) {
                val textSize = remember(commentary) { mutableStateOf(if (isNGL) TextSize.LARGE else TextSize.MEDIUM) }
                val isClipped = remember(commentary) { mutableStateOf(false) }
                val mentions = remember(commentary) { MentionTextState.from(text, commentary.sectionLinks) }
                val mentionColor = colorResource(com.flipboard.ui.core.R.color.brand_red)
                val annotated = buildAnnotatedString {
                    append(mentions.text)
                    mentions.mentionSpans.forEach { addStyle(SpanStyle(color = mentionColor), it.start, it.end) }
                }
                val onMention = MentionSelectedLambda(this@ItemSocialBar, commentary)
                val onCommentary = CommentaryActionLambda
                ClickableText(
                    text = annotated,
                    // Nothing is drawn until the size is final, so the steps down are not seen.
                    modifier = Modifier.fillMaxWidth().drawWithContent { if (isClipped.value) drawContent() },
                    style = TextStyle(color = textColor, fontSize = textSize.value.sp.sp),
                    maxLines = MAX_LINES,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = TextLayoutLambda(textSize, isClipped),
                    onClick = { offset ->
                        val span = mentions.mentionSpans.firstOrNull { offset >= it.start && offset < it.end }
                        if (span != null) onMention(span.mention) else onCommentary(commentary)
                    },
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                val links = commentary.sectionLinks.orEmpty()
                val first = SectionLinkUtils.firstLink(links)
                val last = SectionLinkUtils.lastLink(links)
                Text(
                    text = first?.title ?: commentary.authorDisplayName.orEmpty(),
                    color = textColor,
                    modifier = Modifier.clickable(onClick = FirstSectionLinkLambda(commentary, this@ItemSocialBar)),
                )
                val lastTitle = last?.title
                if (last != null && last != first && lastTitle != null) {
                    Text(
                        text = " · " + stringResource(R.string.added_to_magazine_format, lastTitle),
                        color = secondaryColor,
                        maxLines = 1,
                        modifier = Modifier.weight(1f).clickable(onClick = LastSectionLinkLambda(commentary, this@ItemSocialBar)),
                    )
                } else {
                    Text(text = "", modifier = Modifier.weight(1f))
                }
                Text(
                    text = stringResource(R.string.more_button),
                    color = secondaryColor,
                    modifier = Modifier.clickable(onClick = ContentActionLambda(this@ItemSocialBar)),
                )
            }
            if (likeCount > 0 || commentCount > 0) {
                Text(
                    text = pluralStringResource(R.plurals.like_count_format, likeCount, likeCount) + " · " +
                        pluralStringResource(R.plurals.comment_count_format, commentCount, commentCount),
                    color = secondaryColor,
                    fontSize = 12.sp,
                )
            }
        }
    }

    private companion object {
        const val NAV_FROM = "social_bar"
        const val MAX_LINES = 4
    }
}
