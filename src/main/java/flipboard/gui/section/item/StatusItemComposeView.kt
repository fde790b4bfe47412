/*
 * Draws a feed card for a status note with Jetpack Compose and sends its taps to a
 * SectionActionHandler. StatusItemComposeView keeps the bound StatusItem in Compose state, so each
 * bind() recomposes Content(). Content() shows either TopBar, when the note has embedded content
 * and a magazine link, or AuthorBar followed by the note text. The embedded content title and the
 * action bar come after that. Menu choices and action-bar taps return through lambdas to the
 * view's private methods, which call the handler, the network client or the current user's hide
 * list. Until bind() runs, Content() draws nothing.
 */
package flipboard.gui.section.item

import ads.SectionActionHandler
import android.content.Context
import android.text.format.DateUtils
import android.view.ViewGroup
import app.commentary.CommentNavigator
import app.commentary.CommentaryMapper.toCommentary
import app.feed.PackageItem
import app.feed.StatusItem
import app.rx.LoggingDisposableObserver
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import avatar.UserAvatar
import buttons.RoundIconButton
import messages.AppLogger
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import dialogs.ConfirmationDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.CoreActionsBar as ActionBar
import flipboard.gui.section.SocialActionType as ActionBarButton
import flipboard.gui.section.CoreActionStates as ActionBarState
import richtext.MentionsText
import mentions.Mention
import mentionmodel.MentionTextState
import social.findMagazineLink
import strings.StyledStrings
import theme.AppTheme

/**
 * Renders the top bar of a status item.
 *
 * Includes: the comment text with mentions, avatar, author name and the added-to-magazine link.
 *
 * @param commentary the comment displayed
 * @param link the section the item was added to
 * @param onTitleClick invoked when the comment text is tapped
 * @param onMentionClick invoked when a @mention is tapped
 * @param onAuthorClick invoked when the author name is tapped
 * @param onAddedClick invoked when the "added to magazine" link is tapped
 */
@Composable
private fun TopBar(
    commentary: Commentary,
    link: ValidSectionLink,
    onTitleClick: () -> Unit,
    onMentionClick: (Mention) -> Unit,
    onAuthorClick: () -> Unit,
    onAddedClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.note_surface_secondary))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        // A null text is treated like an empty one, so one emptiness check covers both cases.
        val text: CharSequence = commentary.text ?: ""
        // With no comment text, neither the mention text nor its 12dp trailing spacer is drawn,
        // and the author row sits directly under the top 16dp spacer.
        if (text.isNotEmpty()) {
            // Built once per commentary and reused on recomposition, so the mention
            // parsing does not rerun while the item stays in place.
            val mentionState = remember(commentary) { MentionTextState.from(commentary.text, commentary.sectionLinks) }
            // The comment is cut off at four lines, and expandable lets the reader open the rest.
            // A tap outside a mention goes to onTitleClick, while a tap on a mention goes to
            // onMentionClick.
            MentionsText(
                modifier = Modifier.fillMaxWidth(),
                mentionsString = mentionState,
                onMentionClick = onMentionClick,
                style = AppTheme.Typography.body,
                color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                maxLines = 4,
                expandable = true,
                onClick = onTitleClick,
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A null author image passes a null URL, and the name is still handed to the avatar
            // alongside it. The light gray circle is drawn behind the avatar.
            UserAvatar(
                size = 40.dp,
                name = commentary.authorDisplayName ?: "",
                avatarUrl = commentary.authorImage?.cacheKey,
                modifier = Modifier.background(colorResource(R.color.gray_lightest), CircleShape),
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                // Only the name text is clickable. The avatar next to it has no click handler in
                // this bar.
                Text(
                    text = commentary.authorDisplayName ?: "",
                    modifier = Modifier.clickable { onAuthorClick() },
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.title,
                )
                val sectionTitle = link.title
                // A link without a title drops the second line entirely, leaving only the author
                // name.
                if (sectionTitle != null) {
                    val addedText = stringResource(R.string.added_to_magazine_format, sectionTitle)
                    // The section title is highlighted inside the formatted text.
                    val start = addedText.indexOf(sectionTitle)
                    // The range assumes the title appears verbatim in the formatted string, and
                    // indexOf picks its first occurrence. For example, with "Added to %s" and the
                    // title "Cats", start is 9 and the span covers 9 to 13.
                    val styledText = AnnotatedString(
                        addedText,
                        listOf(
                            AnnotatedString.Range(
                                SpanStyle(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)),
                                start,
                                sectionTitle.length + start
                            )
                        )
                    )
                    // Text outside the highlighted span takes the secondary color, while the title
                    // span overrides it with the primary color.
                    Text(
                        text = styledText,
                        modifier = Modifier.clickable { onAddedClick() },
                        color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                        maxLines = 1,
                        style = AppTheme.Typography.title,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Wraps the shared action bar in 12dp of space above and below. The bar is forced onto a dark
 * background and left-aligned, and every button press is passed to onToggle.
 */
@Composable
private fun ActionBarSection(
    item: ActionBarState,
    onToggle: (ActionBarButton, Boolean) -> Unit
) {
    Spacer(modifier = Modifier.height(12.dp))
    ActionBar(
        item,
        centerAllActions = false,
        backgroundAlwaysDark = true,
        onClick = onToggle
    )
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Renders the author bar of a status item.
 *
 * Includes: avatar, author name, the added-to-magazine link or a subtitle, dropdown menu.
 *
 * @param commentary the comment displayed
 * @param authorId the current user's profile ID (for self detection)
 * @param avatarUrl the author avatar URL
 * @param authorName the author display name
 * @param subtitle the text shown when no magazine link is shown
 * @param showSectionLink whether to show the "added to magazine" link
 * @param onSectionLinkSelected callback when a section link is selected
 * @param onFlag callback for flag action
 * @param onBlock callback for block action
 * @param onHide callback for hide action
 * @param onDelete optional callback for an extra menu item
 */
@Composable
private fun AuthorBar(
    commentary: Commentary?,
    authorId: String?,
    avatarUrl: String?,
    authorName: String,
    subtitle: String,
    showSectionLink: Boolean,
    onSectionLinkSelected: (ValidSectionLink) -> Unit,
    onFlag: (Commentary) -> Unit,
    onBlock: (Commentary) -> Unit,
    onHide: (Commentary) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Selects the first section link of the commentary that points at its author.
    fun triggerAuthorLinkSelected() {
        // If no section link is flagged as the author, the tap does nothing and no callback fires.
        commentary?.sectionLinks?.firstOrNull { it.isAuthor }?.let { onSectionLinkSelected(it) }
    }

    // The row's children in order are the avatar, a weighted text column, and the menu button. The
    // weight makes the column take up whatever width the avatar and menu leave.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping the avatar and tapping the name both route through triggerAuthorLinkSelected, so
        // the two behave the same way.
        UserAvatar(
            size = 32.dp,
            name = authorName,
            avatarUrl = avatarUrl,
            modifier = Modifier.background(colorResource(R.color.gray_lightest), CircleShape).clickable(onClick = ::triggerAuthorLinkSelected),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            ClickableText(
                text = AnnotatedString(authorName),
                style = AppTheme.Typography.label.copy(
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
                ),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected() }
            )
            // The magazine link is whatever findMagazineLink picks from the commentary's links.
            // Without a commentary or links it is null, and the subtitle is shown instead.
            val magazineLink = commentary?.sectionLinks?.let { findMagazineLink(it) }
            val sectionTitle = magazineLink?.title
            // The "added to" line needs three things: the caller's flag, a link, and a title on
            // that link. If any is missing, the subtitle takes the line.
            if (showSectionLink && magazineLink != null && sectionTitle != null) {
                // StyledStrings.formatHighlighted colors the inserted title with the first
                // resource color, while the rest of the line uses the secondary color set below.
                Text(
                    text = StyledStrings.formatHighlighted(
                        com.flipboard.ui.core.R.color.text_primary_reverse,
                        R.string.added_to_magazine_format,
                        sectionTitle
                    ),
                    modifier = Modifier.clickable { onSectionLinkSelected(magazineLink) },
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.label,
                )
            } else {
                Text(
                    text = subtitle,
                    color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                    maxLines = 1,
                    style = AppTheme.Typography.label,
                )
            }
        }

        // The menu needs a commentary to act on, so a null commentary gives a bar with no menu
        // button.
        if (commentary != null) {
            CommentDropDownMenu(commentary, authorId, onFlag, onBlock, onHide, onDelete)
        }
    }
}

/**
 * Dropdown menu for a comment: copy text, flag, block and hide (if not own), and an optional extra item.
 */
@Composable
private fun CommentDropDownMenu(
    commentary: Commentary,
    authorId: String?,
    onFlag: (Commentary) -> Unit,
    onBlock: (Commentary) -> Unit,
    onHide: (Commentary) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The context is read during composition because the copy action's click lambda runs later and
    // cannot read composition locals itself.
    val context = LocalContext.current
    // These four flags are remembered state, so they survive recomposition. The menu and each
    // dialog are opened and closed only by flipping them.
    var menuExpanded by remember { mutableStateOf(false) }
    var flagConfirmShown by remember { mutableStateOf(false) }
    var blockConfirmShown by remember { mutableStateOf(false) }
    var hideConfirmShown by remember { mutableStateOf(false) }
    // Own comments are detected by comparing user IDs. Two null IDs compare equal in Kotlin, so a
    // commentary without a userId also counts as own when authorId is null.
    val isSelf = commentary.userId == authorId

    Box {
        // Dropdown indicator
        RoundIconButton(
            imageVector = Icons.Default.MoreVert,
            onClick = { menuExpanded = !menuExpanded },
            backgroundColor = Color.Transparent,
            size = 24.dp,
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
        )

        // Dropdown menu
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Copy text
            val text = commentary.text
            // The copy item only appears when the comment has text, so a text-less comment's menu
            // can be empty for one's own note when onDelete is null.
            if (text != null) {
                // The menu closes first. The text then goes to the clipboard through AppLogger,
                // which also receives the "copied" message resource.
                DropdownMenuItem(
                    onClick = {
                        menuExpanded = false
                        AppLogger.copyToClipboard(context, text, R.string.copied_to_clipboard)
                    },
                ) {
                    Text(stringResource(R.string.copy_text))
                }
            }

            // Flag, block and hide are offered only for other people's comments. Each one closes
            // the menu and opens a confirmation dialog rather than acting right away.
            if (!isSelf) {
                // Flag inappropriate
                DropdownMenuItem(
                    onClick = { menuExpanded = false; flagConfirmShown = true },
                ) {
                    Text(stringResource(R.string.flag_inappropriate))
                }

                // Block account
                DropdownMenuItem(
                    onClick = { menuExpanded = false; blockConfirmShown = true },
                ) {
                    Text(stringResource(R.string.block_user_confirm_button))
                }

                // Hide
                DropdownMenuItem(
                    onClick = { menuExpanded = false; hideConfirmShown = true },
                ) {
                    Text(stringResource(R.string.hide_confirm_button))
                }
            }

            // Unlike flag, block and hide, this item runs its callback straight away, with no
            // confirmation dialog.
            if (onDelete != null) {
                DropdownMenuItem(
                    onClick = {
                        menuExpanded = false
                        onDelete()
                    },
                ) {
                    Text(stringResource(R.string.delete))
                }
            }
        }
    }

    // Flag confirmation dialog
    if (flagConfirmShown) {
        // The dialogs sit outside the Box, so they show even after the menu has closed, which the
        // menu items do before raising them.
        val confirmText = stringResource(R.string.flag_inappropriate)
        val cancelText = stringResource(R.string.cancel_button)
        // Dismissing only clears the flag. Confirming clears the flag before calling onFlag, so
        // the dialog is gone even if the callback changes what is on screen.
        ConfirmationDialog(
            onDismissRequest = { flagConfirmShown = false },
            confirmButtonText = confirmText,
            onConfirmClick = { flagConfirmShown = false; onFlag(commentary) },
            dismissButtonText = cancelText,
            title = { Text(stringResource(R.string.flag_inappropriate)) },
            text = { Text(stringResource(R.string.flag_inappropriate_message)) },
        )
    }

    // Block confirmation dialog
    if (blockConfirmShown) {
        val confirmText = stringResource(R.string.block_user_confirm_button)
        val cancelText = stringResource(R.string.cancel_button)
        // The title inserts the author's display name, or an empty string when there is none.
        ConfirmationDialog(
            onDismissRequest = { blockConfirmShown = false },
            confirmButtonText = confirmText,
            onConfirmClick = { blockConfirmShown = false; onBlock(commentary) },
            dismissButtonText = cancelText,
            title = {
                Text(stringResource(R.string.block_user_alert_title, commentary.authorDisplayName ?: ""))
            },
            text = { Text(stringResource(R.string.block_user_alert_message)) },
        )
    }

    // Hide confirmation dialog
    if (hideConfirmShown) {
        val confirmText = stringResource(R.string.hide_confirm_button)
        val cancelText = stringResource(R.string.cancel_button)
        // The message is formatted with the author's display name, falling back to an empty
        // string.
        ConfirmationDialog(
            onDismissRequest = { hideConfirmShown = false },
            confirmButtonText = confirmText,
            onConfirmClick = { hideConfirmShown = false; onHide(commentary) },
            dismissButtonText = cancelText,
            title = { Text(stringResource(R.string.hide_confirm_title)) },
            text = {
                Text(stringResource(R.string.confirm_mute_user_optional_msg_format, commentary.authorDisplayName ?: ""))
            },
        )
    }
}

/**
 * The status card of a note, the feed's card for a Flipboard status while the config's
 * enableVenetiaNotes is on. A note that went into a magazine with an item shows its comment above
 * that item ([TopBar]); any other shows its author with the note's menu ([AuthorBar]) above its text.
 * The item it refers to and the note's action bar follow.
 */
class StatusItemComposeView(context: Context, private val actionHandler: SectionActionHandler) : AbstractComposeView(context) {
    /**
     * Held in Compose state, so setting it in bind() makes Content() recompose with the new item.
     */
    private var statusItem by mutableStateOf<StatusItem?>(null)
    /**
     * Set only by bind(). Until then it is null, and the comment action does nothing.
     */
    private var section: Section? = null
    /**
     * A single mutable state object that the action bar reads. showCounts() overwrites its fields
     * on each bind and after a like.
     */
    private val actionStates = ActionBarState()

    /**
     * Section is stored before the item state changes, so a recomposition caused by the new item
     * already sees the matching section.
     */
    fun bind(item: StatusItem, section: Section) {
        this.section = section
        statusItem = item
        showCounts(item.statusItem.legacyItem)
    }

    /**
     * Copies the like, comment and share counts and the liked flag from the legacy item. The flip
     * button is always hidden on this card.
     */
    private fun showCounts(item: FeedItem) {
        actionStates.like.count = item.commentary.likeCount
        actionStates.like.isSelected = item.isLiked
        actionStates.comment.count = item.commentary.commentCount
        actionStates.share.count = item.commentary.shareCount
        actionStates.flip.isVisible = false
    }

    /**
     * The Boolean from the action bar is ignored, and only the button and the bound item decide
     * what happens.
     */
    private fun onAction(button: ActionBarButton, item: FeedItem) {
        when (button) {
            // After the handler acts on the item, the counts and liked flag are read again from
            // the same FeedItem so the bar reflects any change made to it.
            ActionBarButton.LIKE -> {
                actionHandler.openItemActions(item, this)
                showCounts(item)
            }
            ActionBarButton.COMMENT -> {
                // This silently does nothing when the view's context is not a FlipboardActivity or
                // no section has been bound.
                val activity = context as? FlipboardActivity ?: return
                CommentNavigator.openComments(activity, section ?: return, item, NAV_FROM, false, false, section?.isMagazine == true, false)
            }
            else -> actionHandler.openItemSocial(item)
        }
    }

    /**
     * The flag request runs on the IO scheduler and its result is only logged. The item is hidden
     * locally straight away, without waiting for the server.
     */
    private fun flag(item: FeedItem) {
        FlipboardManager.instance.apiClient.flapNetwork
            .flagItem(item.id, section?.remoteId, item.sourceURL, "inappropriate")
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(LoggingDisposableObserver())
        FlipboardManager.instance.user.hideItem(item)
    }

    private fun block(commentary: Commentary, item: FeedItem) {
        // A commentary without a userId returns here, so nothing is blocked and the item is not
        // hidden either.
        val userId = commentary.userId ?: return
        // The block targets the item's service, falling back to "flipboard" when none is set. As
        // with flagging, the item is hidden locally without waiting for the response.
        FlipboardManager.instance.apiClient.flapNetwork
            .block(listOf(userId), item.service ?: "flipboard")
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(LoggingDisposableObserver())
        FlipboardManager.instance.user.hideItem(item)
    }

    @Composable
    override fun Content() {
        // Nothing is drawn before the first bind().
        val status = statusItem ?: return
        val item = status.statusItem.legacyItem
        // The commentary is rebuilt only when a different StatusItem is bound, not on every
        // recomposition.
        val commentary = remember(status) { item.toCommentary() }
        val magazineLink = commentary.sectionLinks?.let { findMagazineLink(it) }
        Column(Modifier.fillMaxWidth().background(colorResource(R.color.note_surface_primary))) {
            // Both conditions must hold for the comment-over-content layout. A note with embedded
            // content but no magazine link uses the author layout, and still gets its embedded
            // title below.
            if (status.contentModel != null && magazineLink != null) {
                TopBar(
                    commentary = commentary,
                    link = magazineLink,
                    onTitleClick = { actionHandler.openArticle(status.statusItem, this@StatusItemComposeView, NAV_FROM) },
                    onMentionClick = { mention -> openMention(commentary, mention) },
                    onAuthorClick = { commentary.sectionLinks?.firstOrNull { it.isAuthor }?.let { actionHandler.openSubsection(it) } },
                    onAddedClick = { actionHandler.openSubsection(magazineLink) },
                )
            } else {
                // The author layout gets its own 12dp top gap, while TopBar supplies its own
                // padding.
                Spacer(modifier = Modifier.height(12.dp))
                AuthorBar(
                    commentary = commentary,
                    authorId = FlipboardManager.instance.currentUser.uid,
                    avatarUrl = commentary.authorImage?.cacheKey,
                    authorName = commentary.authorDisplayName ?: "",
                    subtitle = DateUtils.getRelativeTimeSpanString(commentary.dateCreated * 1000).toString(),
                    showSectionLink = true,
                    onSectionLinkSelected = { actionHandler.openSubsection(it) },
                    onFlag = { flag(item) },
                    onBlock = { block(it, item) },
                    onHide = { FlipboardManager.instance.user.hideItem(item) },
                    onDelete = null,
                )
                val text = status.statusText
                // A null, empty or whitespace-only status text draws no text block.
                if (!text.isNullOrBlank()) {
                    // Keyed on the status rather than the text, so the mentions are parsed again
                    // only when a new item is bound.
                    val mentionState = remember(status) { MentionTextState.from(text, commentary.sectionLinks) }
                    // This text allows ten lines before it collapses, compared with four in
                    // TopBar. A tap outside a mention opens the status item itself.
                    MentionsText(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                        mentionsString = mentionState,
                        onMentionClick = { mention -> openMention(commentary, mention) },
                        style = AppTheme.Typography.body,
                        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                        maxLines = 10,
                        expandable = true,
                        onClick = { actionHandler.openArticle(status.statusItem, this@StatusItemComposeView, NAV_FROM) },
                    )
                }
            }
            // In either layout, embedded content adds a tappable title that opens the embedded
            // item rather than the status. A missing title shows as empty text.
            status.contentModel?.let { embedded ->
                Text(
                    text = embedded.title.orEmpty(),
                    modifier = Modifier.fillMaxWidth()
                        .clickable { actionHandler.openArticle(embedded.item, this@StatusItemComposeView, NAV_FROM) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                    style = AppTheme.Typography.title,
                )
            }
            // Every action-bar press acts on the legacy item captured in this composition.
            ActionBarSection(actionStates) { button, _ -> onAction(button, item) }
        }
    }

    /** Opens the profile a mention of [commentary] stands for. */
    private fun openMention(commentary: Commentary, mention: Mention) {
        // A section link whose remoteid matches the mention is preferred. Otherwise a user link is
        // built from the mention's id, display name and username.
        val link = commentary.sectionLinks?.firstOrNull { it.remoteid == mention.id }
            ?: ValidSectionLink(remoteid = mention.id, type = "user", title = mention.displayName, username = mention.username)
        actionHandler.openSubsection(link)
    }

    /** The feed's row of a note's status card. */
    class Holder(parent: ViewGroup, actionHandler: SectionActionHandler) :
        app.feed.FeedItemViewHolder(StatusItemComposeView(parent.context, actionHandler)) {
        /**
         * The cast assumes this holder is only bound with StatusItem instances. Any other
         * PackageItem fails with a ClassCastException.
         */
        override fun bind(valid: PackageItem, section: Section) {
            (itemView as StatusItemComposeView).bind(valid as StatusItem, section)
        }
    }

    private companion object {
        /**
         * Sent as the navigation origin with every openArticle and openComments call from this
         * card.
         */
        const val NAV_FROM = "layout"
    }
}
