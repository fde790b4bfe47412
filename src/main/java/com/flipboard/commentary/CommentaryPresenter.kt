/*
 * Shows a bottom-sheet commentary screen with comments, likes or flips for one feed item, plus a
 * sheet for writing a new comment or a reply. `createIntent` writes the item, section, display
 * type and flags into an intent. `create` reads them back, maps them into a `CommentaryUiState`
 * and builds the presenter, whose constructor hands that state to four activity-scoped view
 * models. `renderContent` keeps the visible screen in remembered state and crossfades between the
 * two sheets. `startReply` inserts the replied-to author's mention and sets the reply target, and
 * `dismissDialog` undoes both, so the two calls must stay paired. Unsent text is saved per item id
 * on pause and restored by id in the constructor.
 */
package com.flipboard.commentary

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ui.button.FLButtonDefaults
import ui.button.flButtonWithLoading
import ui.button.flIconButton
import ui.button.flTextButton
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import commentary.CommentDrafts
import commentary.CommentThread
import commentary2.CommentaryUiState
import commentary2.ComposableLambdas
import commentary2.EmbeddedItem
import commentary.ReplyingToHeader
import commentary.emptyCommentThread
import dialogs.ConfirmationDialog
import extensions.isScrollingUp
import extensions.rememberFlowWithLifecycle
import app.util.IntentExtras
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FollowManager
import flipboard.service.Section
import kotlinx.coroutines.CoroutineScope
import messages.AppLogger
import app.commentary.CommentaryMapper
import mentions.Mention
import mentionmodel.MentionTextState
import mentions.TextFieldWithMentions
import theme.AppTheme
import app.ui.textview.FontFamilies

/**
 * Contains the two views for commentary:
 * - the commentary sheet
 * - the sheet for writing a new comment
 */
class CommentaryPresenter(
    private val activity: ComponentActivity,
    commentItem: CommentaryUiState,
    commentaryDisplayType: EmbeddedItem,
    expandCaptionOnOpen: Boolean,
) : Presenter {

    /**
     * `createIntent` writes the extras that `create` reads back, so the key strings in the two
     * functions must stay identical.
     */
    companion object {
        /**
         * Returns null when the item or section extra is absent or the mapper yields no UI state,
         * so the caller must be ready to have no presenter.
         */
        fun create(activity: ComponentActivity, intent: Intent): CommentaryPresenter? {
            val item = IntentExtras.getItemExtra(intent) ?: return null
            val section = IntentExtras.getSectionExtra(intent) ?: return null
            val isMagazineComment = intent.getBooleanExtra("extra_is_magazine_comment", false)
            // A missing origin extra falls back to "unknown" rather than failing the whole
            // creation.
            val navFrom = IntentExtras.getNavFromExtra(intent) ?: "unknown"
            val commentItem = CommentaryMapper.toCommentaryDetail(activity, item, section, isMagazineComment, navFrom) ?: return null
            // The display type travels as an enum ordinal: `createIntent` stores `ordinal`, and
            // the default 0 selects the first entry. The round trip holds only while the order of
            // `EmbeddedItem` entries stays the same on both ends.
            val commentaryDisplayType = EmbeddedItem.entries[intent.getIntExtra("extra_commentary_display_type", 0)]
            val expandCaptionOnOpen = intent.getBooleanExtra("extra_expand_comment_on_open", false)
            return CommentaryPresenter(activity, commentItem, commentaryDisplayType, expandCaptionOnOpen)
        }

        fun createIntent(
            context: Context,
            item: FeedItem,
            section: Section,
            commentaryDisplayType: EmbeddedItem,
            expandCaptionOnOpen: Boolean,
            isMagazineComment: Boolean,
            navFrom: String,
        ): Intent {
            // The intent is tagged with `PresenterType.Commentary` so the bridge activity can tell
            // which presenter it hosts.
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.Commentary)
            intent.putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
            intent.putExtra("extra_expand_comment_on_open", expandCaptionOnOpen)
            intent.putExtra("extra_is_magazine_comment", isMagazineComment)
            // The registration with `FollowManager` happens while the intent is being built, so it
            // takes effect even if the intent is never started.
            FollowManager.register(section, item)
            IntentExtras.putSectionExtra(intent, section)
            IntentExtras.putItemExtra(intent, item)
            IntentExtras.putNavFromExtra(intent, navFrom)
            return intent
        }
    }

    /**
     * The two screens `renderContent` switches between; only one is composed at a time, apart from
     * the crossfade.
     */
    private enum class Screen {
        CommentList,
        NewComment,
    }

    /**
     * Obtained through `activity.viewModels()`, so these four instances belong to the activity's
     * ViewModelStore and outlive a single presenter. The `init` block still re-initialises them
     * each time a presenter is constructed.
     */
    private val viewModel: CommentaryViewModel by activity.viewModels()
    private val mentionsViewModel: MentionsViewModel by activity.viewModels()
    private val likesCommentaryViewModel: LikesCommentaryViewModel by activity.viewModels()
    private val flipsCommentaryViewModel: FlipsCommentaryViewModel by activity.viewModels()
    /**
     * Null until `CommentSheet` first composes. It is then reassigned with the scope returned by
     * `rememberCoroutineScope`.
     */
    private var coroutineScope: CoroutineScope? = null

    init {
        // `initialize` runs before the likes and flips loads. Both loads get the same
        // `commentItem`, so all three view models describe the same item.
        viewModel.initialize(commentItem, expandCaptionOnOpen, commentaryDisplayType)
        likesCommentaryViewModel.load(commentItem)
        flipsCommentaryViewModel.load(commentItem)
        // The draft is looked up by the same item id that `onPause` saves under. With no draft,
        // the mentions model starts from an empty `MentionTextState`.
        val draft = CommentDrafts.get(commentItem.id)
        mentionsViewModel.setMentions(commentItem.service, draft ?: MentionTextState())
        // Runs after initialize, so the display type the intent carried is the one set last.
        viewModel.setDisplayType(commentaryDisplayType)
    }

    /**
     * The getter builds a new observer object on every access, so whoever registers it holds its
     * own instance.
     */
    override val lifecycleObserver: DefaultLifecycleObserver
        get() = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Runs on every resume, including the first one after creation, so the thread is
                // reloaded when the user comes back to the sheet.
                viewModel.refresh()
            }

            override fun onPause(owner: LifecycleOwner) {
                // Keeps the unsent comment so it can be restored next time
                CommentDrafts.save(viewModel.commentItem.id, mentionsViewModel.mentionsState.value)
                super.onPause(owner)
            }
        }

    @Composable
    override fun renderContent() {
        AppTheme {
            // Plain `remember`, not a saved state, so a fresh composition always starts on the
            // comment list even if the compose sheet was open before.
            var screen by remember { mutableStateOf(Screen.CommentList) }
            Crossfade(targetState = screen) { currentScreen ->
                when (currentScreen) {
                    // `startReply` runs before the screen changes, so the reply target and
                    // inserted mention are already set when `NewCommentSheet` first composes.
                    Screen.CommentList -> CommentSheet(
                        onReplyClicked = { event ->
                            startReply(event)
                            screen = Screen.NewComment
                        },
                    )

                    // The sheet's inputs are all read from the two view models here. The sheet
                    // itself only reports edits, dismissal and submit through its callbacks.
                    Screen.NewComment -> NewCommentSheet(
                        commentFieldValue = mentionsViewModel.textFieldValueState.value,
                        mentionsString = mentionsViewModel.mentionsState.value,
                        mentionSuggestions = mentionsViewModel.suggestions.collectAsState().value,
                        isSubmitting = viewModel.isSubmittingComment,
                        replyTarget = viewModel.replyTarget,
                        onTextFieldValueChange = { mentionsViewModel.onMentionInputTextUpdated(it) },
                        onDismissClicked = {
                            dismissDialog()
                            screen = Screen.CommentList
                        },
                        onSubmitCommentClick = {
                            // The sheet stays while the comment is sent: it hosts the loading
                            // state and the toxic comment warning.
                            viewModel.submitComment(activity, mentionsViewModel.mentionsState.value) {
                                // The way back to the list after posting lives in the callback
                                // given to `submitComment`. Unlike closing, this path does not
                                // call `dismissDialog`, so the reply target is left as it was.
                                screen = Screen.CommentList
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Fixed at true; this presenter always presents as a bottom sheet.
     */
    fun isBottomSheet(): Boolean = true

    /**
     * Commentary sheet layout
     */
    @Composable
    fun CommentSheet(onReplyClicked: (CommentaryEvent) -> Unit) {
        // Reassigned on each recomposition. `rememberCoroutineScope` returns the same scope while
        // `CommentSheet` stays in composition.
        coroutineScope = rememberCoroutineScope()
        val isMagazineComment = viewModel.isMagazineComment
        // The thread starts as an empty thread and is replaced once the flow emits.
        val commentThread by viewModel.commentThread.rememberFlowWithLifecycle().collectAsState(
            initial = emptyCommentThread(),
        )
        val commentCount = viewModel.commentCount.collectAsState().value
        val genericErrorState = viewModel.errorState.collectAsState().value

        // Magazine comments show only the item header and a loading row. The thread, count and
        // error state collected above are not used in this branch.
        if (isMagazineComment) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                showNewCommentSheet(viewModel.commentItem, viewModel.expandCaptionOnOpen, true, onReplyClicked)
                item(content = ComposableLambdas.loadingItemLambda)
            }
        } else {
            CommentSheetContent(
                Modifier.fillMaxSize(),
                commentThread,
                commentCount,
                genericErrorState,
                onReplyClicked,
            )
        }
    }

    @Composable
    fun CommentSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        genericErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (CommentaryEvent) -> Unit,
    ) {
        // Chooses the content from the view model's display type on each recomposition. Any other
        // `EmbeddedItem` constant draws nothing.
        when (viewModel.displayType) {
            EmbeddedItem.COMMENTS -> {
                CommentsSheetContent(
                    modifier,
                    commentThread,
                    commentCount,
                    genericErrorState,
                    onReplyToCommentClicked,
                )
            }

            EmbeddedItem.LIKES -> {
                LikesSheetContent()
            }

            EmbeddedItem.FLIPS -> {
                FlipsSheetContent()
            }

            else -> Unit
        }
    }

    @Composable
    fun CommentsSheetContent(
        modifier: Modifier = Modifier,
        commentThread: CommentThread,
        commentCount: Int,
        commentaryErrorState: CommentaryErrorState,
        onReplyToCommentClicked: (CommentaryEvent) -> Unit,
    ) {
        val commentItem = viewModel.commentItem
        val expandCaptionOnOpen = viewModel.expandCaptionOnOpen
        val listState = rememberLazyListState()
        // The FAB below is shown only while this reports upward scrolling, so it hides as the user
        // scrolls down the comments.
        val isScrollingUp = listState.isScrollingUp()
        Box(modifier = modifier.background(colorResource(id = com.flipboard.ui.core.R.color.surface_primary))) {
            LazyColumn(state = listState) {
                showNewCommentSheet(commentItem, expandCaptionOnOpen, true, onReplyToCommentClicked)
                commentCountItem(commentCount)
                // With a count of zero there are no comment rows, no "show more" button and no FAB
                // spacer. For example, a commentable item with 0 comments gives the item header,
                // the count header and a single reply row.
                if (commentCount > 0) {
                    commentSheetItem(
                        commentItem.isCommentable,
                        commentItem.authorId,
                        commentThread.comments,
                        onReplyToCommentClicked,
                    )
                    if (commentThread.hasMoreComments) {
                        moreCommentsItem()
                    }
                    // Adds an empty space below the last comment, to push it above the
                    // FAB when it is displayed.
                    item(key = "fab_spacer", content = ComposableLambdas.spacerItemLambda)
                } else if (commentItem.isCommentable) {
                    item(content = ComposableLambdas.replyRowLambda)
                }
            }
            val density = LocalDensity.current
            // The FAB needs both a commentable item and upward scrolling. On entry it starts its
            // full height plus 24 dp below its place, matching the 24 dp padding; a 56 dp FAB, for
            // example, starts 80 dp lower.
            AnimatedVisibility(
                visible = commentItem.isCommentable && isScrollingUp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(24.dp),
                enter = slideInVertically(
                    initialOffsetY = { fullHeight -> fullHeight + with(density) { 24.dp.roundToPx() } },
                ) + fadeIn(),
                exit = fadeOut(animationSpec = keyframes { durationMillis = 150 }),
            ) {
                CommentFab(commentItem = commentItem, onReplyClicked = onReplyToCommentClicked)
            }
        }
        // The menu and dialogs are composed after the Box. Each one decides from view-model state
        // whether it is visible.
        CommentMenu()
        DisplayBlockUserConfirmationDialogIfPresent()
        DisplayDeleteConfirmationDialogIfPresent()
        DisplayReportConfirmationDialogIfPresent()
        DisplayGenericCommentaryError(commentaryErrorState)
    }

    @Composable
    fun FlipsSheetContent() {
        val commentItem = viewModel.commentItem
        val expandCaptionOnOpen = viewModel.expandCaptionOnOpen
        // The list starts empty, so the count header shows 0 until the flips flow first emits.
        val flips by flipsCommentaryViewModel.flips.rememberFlowWithLifecycle().collectAsState(initial = emptyList())
        val errorState by flipsCommentaryViewModel.errorState.collectAsState()
        if (errorState != CommentaryErrorState.None) {
            // Passes the flips model's own `clearError`, so the error is cleared in the model that
            // reported it rather than in the main view model.
            DisplayGenericCommentaryError(errorState, flipsCommentaryViewModel::clearError)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // `false` leaves out the flip attribution row, and no reply callback is passed, so
                // this list offers no reply entry.
                showNewCommentSheet(commentItem, expandCaptionOnOpen, false)
                item(key = "flipsCount") {
                    FlipsCountHeader(flipCount = flips.size)
                }
                // No key is given, so rows are identified by their position in the list.
                items(flips) { flip ->
                    FlipRow(flip = flip, onLinkClicked = SectionLinkClickAction(this@CommentaryPresenter))
                }
            }
        }
    }

    @Composable
    fun LikesSheetContent() {
        val commentItem = viewModel.commentItem
        val expandCaptionOnOpen = viewModel.expandCaptionOnOpen
        val likes by likesCommentaryViewModel.likes.rememberFlowWithLifecycle().collectAsState(initial = emptyList())
        val errorState by likesCommentaryViewModel.errorState.collectAsState()
        if (errorState != CommentaryErrorState.None) {
            // Clears the error in the likes model that reported it, as the flips sheet does for
            // its own model.
            DisplayGenericCommentaryError(errorState, likesCommentaryViewModel::clearError)
        }
        val listState = rememberLazyListState()
        Column(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                showNewCommentSheet(commentItem, expandCaptionOnOpen, false)
                item(key = "likesCount") {
                    LikesCountHeader(likeCount = likes.size)
                }
                // Each row is keyed by the like's id, or by its hash code when the id is null.
                items(likes, key = { like -> like.id ?: like.hashCode() }) { like ->
                    LikeRow(like = like, commentItem = commentItem, onLinkClicked = SectionLinkClickAction(this@CommentaryPresenter))
                }
            }
        }
    }

    @Composable
    fun NewCommentSheet(
        commentFieldValue: TextFieldValue,
        mentionsString: MentionTextState,
        mentionSuggestions: List<Mention>,
        isSubmitting: Boolean,
        replyTarget: CommentaryEvent?,
        onTextFieldValueChange: (TextFieldValue) -> Unit,
        onDismissClicked: () -> Unit,
        onSubmitCommentClick: () -> Unit,
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        // Only `onValueChange` sets this flag, and it starts false each time the sheet opens. Post
        // therefore stays disabled until the text is edited, even when a restored draft already
        // holds text.
        var hasText by remember { mutableStateOf(false) }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                flIconButton(
                    imageVector = Icons.Default.Close,
                    onClick = { onDismissClicked() },
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                )
                Text(
                    text = stringResource(R.string.new_comment),
                    modifier = Modifier.weight(1f),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    textAlign = TextAlign.Center,
                    style = FontFamilies.TextStyles.title,
                )
                // Focus is dropped from the text field before the submit callback runs. The button
                // shows its loading state for as long as `isSubmitting` is true.
                flButtonWithLoading(
                    text = stringResource(R.string.post_button),
                    onClick = {
                        focusManager.clearFocus()
                        onSubmitCommentClick()
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    loading = isSubmitting,
                    enabled = hasText,
                )
            }
            // Shown only when replying; a null author name becomes an empty string.
            replyTarget?.let { target ->
                ReplyingToHeader(name = target.authorName ?: "", text = target.text)
            }
            // With no suggestions, the field fills the sheet. Otherwise it takes 30% of the height
            // and the suggestion list below fills the rest.
            TextFieldWithMentions(
                modifier = (
                    if (mentionSuggestions.isEmpty()) {
                        Modifier.fillMaxSize()
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.3f)
                    }
                    ).focusRequester(focusRequester),
                mentionsString = mentionsString,
                value = commentFieldValue,
                enabled = !isSubmitting,
                placeholder = stringResource(R.string.type_your_reply),
                onValueChange = { value ->
                    onTextFieldValueChange(value)
                    hasText = value.text.isNotBlank()
                },
                maxLines = 100,
                singleLine = false,
            )
            if (mentionSuggestions.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                ) {
                    mentionSuggestionItems(mentionSuggestions)
                }
            }
        }
        DisplayToxicCommentDialogIfPresent()
        // The key `Unit` makes this run once each time the sheet enters composition, so focus
        // lands in the text field when the sheet opens.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // System back behaves like the close button: it clears the reply target and returns to the
        // list instead of leaving the activity.
        BackHandler {
            onDismissClicked()
        }
    }

    @Composable
    private fun DisplayBlockUserConfirmationDialogIfPresent() {
        // Shown and hidden only through view-model state; the confirm and dismiss buttons just
        // forward to the view model.
        AnimatedVisibility(visible = viewModel.isBlockUserConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { viewModel.confirmBlockUser() },
                confirmButtonText = stringResource(R.string.block_user_confirm_button),
                onDismissRequest = { viewModel.dismissBlockUserConfirmation() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = ComposableLambdas.confirmActionLambda,
                text = ComposableLambdas.blockUserLambda,
            )
        }
    }

    @Composable
    private fun DisplayDeleteConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = viewModel.isDeleteConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { viewModel.confirmDelete() },
                confirmButtonText = stringResource(R.string.remove_button),
                onDismissRequest = { viewModel.dismissDeleteConfirmation() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = ComposableLambdas.confirmDeleteLambda,
                text = ComposableLambdas.removeCommentLambda,
            )
        }
    }

    @Composable
    private fun DisplayGenericCommentaryError(errorState: CommentaryErrorState, clearError: () -> Unit = viewModel::clearError) {
        when (errorState) {
            is CommentaryErrorState.Error -> {
                // A null or blank error message falls back to the generic string. For example, an
                // error whose message is "" shows the generic text.
                val message = if (!errorState.error.message.isNullOrBlank()) {
                    errorState.error.message
                } else {
                    activity.getString(R.string.something_wrong_error_message)
                }
                // The first branch only runs for a non-blank message and the fallback is a
                // resource string. The null check is there for the type of the `if` expression.
                if (message != null) {
                    AppLogger.showError(activity, message)
                }
                // Clearing the error after showing it, in the view model that reported it, stops
                // the message from being shown again on the next recomposition.
                clearError()
            }

            CommentaryErrorState.None -> Unit
        }
    }

    @Composable
    private fun DisplayReportConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = viewModel.isReportConfirmationVisible) {
            ConfirmationDialog(
                onConfirmClick = { viewModel.confirmReport() },
                confirmButtonText = stringResource(R.string.flag_inappropriate),
                onDismissRequest = { viewModel.dismissReportConfirmation() },
                dismissButtonText = stringResource(R.string.cancel_button),
                title = ComposableLambdas.areYouSureLambda,
                text = ComposableLambdas.reportAuthorLambda,
            )
        }
    }

    @Composable
    private fun DisplayToxicCommentDialogIfPresent() {
        val focusManager = LocalFocusManager.current
        AnimatedVisibility(visible = viewModel.isToxicCommentDialogVisible) {
            // The buttons are mapped against their labels. Confirm is "Edit", which only dismisses
            // the dialog so the text can be changed. Dismiss is "Post anyway", which sends the
            // comment despite the warning.
            var clearFocusOnPost = remember { true }
            ConfirmationDialog(
                onConfirmClick = {
                    clearFocusOnPost = false
                    viewModel.dismissToxicCommentDialog()
                },
                confirmButtonText = stringResource(R.string.edit_button),
                dismissButtonText = stringResource(R.string.toxic_comment_confirmation_post_anyway_button),
                onDismissClick = {
                    if (clearFocusOnPost) {
                        focusManager.clearFocus()
                    }
                    viewModel.postCommentAnyway()
                },
                title = ComposableLambdas.toxicTitleLambda,
                text = { Text(text = viewModel.toxicCommentMessage) },
            )
        }
    }

    private fun LazyListScope.commentCountItem(commentCount: Int) {
        // The fixed key keeps the count header as the same list item when the comment rows change.
        item(key = "commentCount") {
            CommentCountHeader(commentCount = commentCount)
        }
    }

    private fun LazyListScope.commentSheetItem(
        canComment: Boolean,
        authorId: String?,
        comments: List<Commentary>,
        onReplyClicked: (CommentaryEvent) -> Unit,
    ) {
        // Each row is keyed by the comment id, falling back to its hash code. A tap on a comment
        // goes through `openCommentMenu`, which opens the menu for that comment.
        items(comments, key = { comment -> comment.id ?: comment.hashCode() }) { comment ->
            CommentRow(
                comment = comment,
                authorId = authorId,
                canReply = canComment,
                onReplyClicked = onReplyClicked,
                onMentionClicked = MentionAction(this@CommentaryPresenter, comment),
                onCommentClicked = CommentSelectAction(::openCommentMenu, comment),
            )
        }
    }

    /**
     * `stickyHeader` needs the experimental foundation opt-in. A status item gets a scrolling
     * header with an expandable caption. Any other item gets a header that stays pinned at the top
     * while the list scrolls.
     */
    @OptIn(ExperimentalFoundationApi::class)
    private fun LazyListScope.showNewCommentSheet(
        commentItem: CommentaryUiState,
        expandCaption: Boolean,
        showFlipAttribution: Boolean,
        onReplyClicked: ((CommentaryEvent) -> Unit)? = null,
    ) {
        if (commentItem.primary.isStatus) {
            item(key = "contextStatusHeader") {
                StatusHeader(
                    commentItem = commentItem,
                    expandCaption = expandCaption,
                    onLinkClicked = SectionLinkClickAction(this@CommentaryPresenter),
                )
            }
        } else {
            stickyHeader(key = "contextItemHeader") {
                ItemHeader(commentItem = commentItem)
            }
        }
        // The attribution row appears only when the caller asks for it and the item has a flip. It
        // is also the only header that receives the reply callback.
        if (showFlipAttribution) {
            commentItem.flip?.let { attribution ->
                item(key = "flipAttribution") {
                    FlipAttributionHeader(
                        attribution = attribution,
                        commentItem = commentItem,
                        expandCaption = expandCaption,
                        onLinkClicked = SectionLinkClickAction(this@CommentaryPresenter),
                        onReplyClicked = onReplyClicked,
                    )
                }
            }
        }
    }

    private fun LazyListScope.mentionSuggestionItems(mentionSuggestions: List<Mention>) {
        // Rows are keyed by mention id. A tap inserts that mention into the text through the
        // mentions model.
        items(mentionSuggestions, key = { mention -> mention.id }) { mention ->
            MentionSuggestionRow(
                mention = mention,
                onClick = { mentionsViewModel.insertMention(mention, true) },
            )
        }
    }

    private fun LazyListScope.moreCommentsItem() {
        // Asks the view model for the next page; the caller adds this button only while the thread
        // reports more comments.
        item(key = "loadMoreCommentsButton") {
            flTextButton(
                text = stringResource(R.string.show_more_overflow_title),
                onClick = { viewModel.loadMoreComments() },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                colors = FLButtonDefaults.textButtonColors(),
            )
        }
    }

    /**
     * Opens the first section link whose remote id equals the mention's id. Nothing happens when
     * the list is null or has no match.
     */
    internal fun addMatchingSectionLinks(mention: Mention, sectionLinks: List<ValidSectionLink>?) {
        sectionLinks?.firstOrNull { it.remoteId == mention.id }?.let { onSectionLinkClicked(it) }
    }

    /**
     * `dismissDialog` first removes the previous target's mention. Replying to A and then to B
     * therefore leaves only B's mention in the text, followed by the new target.
     */
    private fun startReply(event: CommentaryEvent) {
        dismissDialog()
        val mention = event.mention
        if (mention != null) {
            mentionsViewModel.insertMention(mention, true)
        }
        viewModel.setReplyTarget(event)
    }

    /**
     * Removes only the current target's mention; any other text the user typed stays in the field.
     */
    private fun dismissDialog() {
        val replyTarget = viewModel.replyTarget
        if (replyTarget != null) {
            val mention = replyTarget.mention
            if (mention != null) {
                mentionsViewModel.removeMention(mention)
            }
        }
        viewModel.setReplyTarget(null)
    }

    /** A tapped comment's menu: delete (the user's own comment), report, block its author; each asks first. */
    private var menuComment by mutableStateOf<Commentary?>(null)

    private fun openCommentMenu(event: CommentaryEvent) {
        // Any other event type is ignored, and the menu stays as it is.
        if (event is CommentaryEvent.CommentaryClickedEvent) menuComment = event.commentary
    }

    @Composable
    private fun CommentMenu() {
        val comment = menuComment
        // The menu is expanded exactly while a comment is selected. The early return covers
        // content composed while the selection is null.
        DropdownMenu(expanded = comment != null, onDismissRequest = { menuComment = null }) {
            if (comment == null) return@DropdownMenu
            // The menu is closed before the action runs, and the action gets the comment captured
            // when the menu opened.
            fun choose(action: (Commentary) -> Unit) {
                menuComment = null
                action(comment)
            }
            // Delete is offered only when the comment's user id equals the signed-in user's uid;
            // report and block are always offered.
            if (comment.userid == FlipboardManager.instance.currentUser.uid) {
                DropdownMenuItem(text = { Text(stringResource(R.string.delete_button)) }, onClick = { choose(viewModel::showDeleteConfirmation) })
            }
            DropdownMenuItem(text = { Text(stringResource(R.string.flag_inappropriate)) }, onClick = { choose(viewModel::showReportConfirmation) })
            DropdownMenuItem(text = { Text(stringResource(R.string.block_user_confirm_button)) }, onClick = { choose(viewModel::showBlockUserConfirmation) })
        }
    }

    /**
     * Opening is left to the view model, which receives the activity to start from.
     */
    internal fun onSectionLinkClicked(link: ValidSectionLink) {
        viewModel.openSectionLink(activity, link)
    }
}
