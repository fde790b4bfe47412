package com.flipboard.commentary

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.flipboard.mentions.MentionsViewModel
import app.commentary.CommentaryMapper.toCommentaryFromModel
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import commentary.CommentThread
import commentary.emptyCommentThread
import commentary2.CommentaryUiState
import commentary2.EmbeddedItem
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.MentionLink
import flipboard.service.FlipboardManager
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import mentionmodel.MentionTextState

/**
 * The state of the comment sheet of one item: its comments and their count, the reply being
 * written, and the confirmations the sheet asks for. Requests go to the Flipboard API.
 */
class CommentaryViewModel : ViewModel() {

    lateinit var commentItem: CommentaryUiState
        private set
    var expandCaptionOnOpen: Boolean = false
        private set
    private var displayTypeState by mutableStateOf(EmbeddedItem.COMMENTS)
    val displayType: EmbeddedItem get() = displayTypeState
    val isMagazineComment: Boolean get() = commentItem.isMagazineComment

    private val thread = MutableStateFlow(emptyCommentThread())
    val commentThread: Flow<CommentThread> = thread
    private val count = MutableStateFlow(0)
    val commentCount: StateFlow<Int> = count
    private val error = MutableStateFlow<CommentaryErrorState>(CommentaryErrorState.None)
    val errorState: StateFlow<CommentaryErrorState> = error

    var isSubmittingComment by mutableStateOf(false)
        private set
    private var replyTargetState by mutableStateOf<CommentaryEvent?>(null)
    val replyTarget: CommentaryEvent? get() = replyTargetState

    var isToxicCommentDialogVisible by mutableStateOf(false)
        private set
    var toxicCommentMessage by mutableStateOf("")
        private set
    /** The comment the server warned about, sent again with force by [postCommentAnyway]. */
    private var heldComment: MentionTextState? = null
    private var heldParentId: String? = null
    /** The screen's composer, emptied once a comment is posted. */
    private var composer: MentionsViewModel? = null
    /** Takes the screen back to the comment list once a post ends, unless with the toxic warning. */
    private var onPostEnded: (() -> Unit)? = null

    var isDeleteConfirmationVisible by mutableStateOf(false)
        private set
    var isReportConfirmationVisible by mutableStateOf(false)
        private set
    var isBlockUserConfirmationVisible by mutableStateOf(false)
        private set
    /** The comment a delete, report or block confirmation is about. */
    private var targetComment: Commentary? = null

    private val disposables = CompositeDisposable()
    private var isLoadingMore = false

    private val flapNetwork get() = FlipboardManager.instance.apiClient.flapNetwork

    fun initialize(commentItem: CommentaryUiState, expandCaptionOnOpen: Boolean, displayType: EmbeddedItem) {
        this.commentItem = commentItem
        this.expandCaptionOnOpen = expandCaptionOnOpen
        displayTypeState = displayType
    }

    fun setDisplayType(displayType: EmbeddedItem) {
        displayTypeState = displayType
    }

    fun setReplyTarget(event: CommentaryEvent?) {
        replyTargetState = event
    }

    /** Fetches the first page of the item's comments again and replaces the thread and the count with it. */
    fun refresh() = loadComments(null)

    /** Fetches the next page of the item's comments, when the server said there is one, and adds it to the thread. */
    fun loadMoreComments() {
        if (isLoadingMore) return
        thread.value.nextPageKey?.let { loadComments(it) }
    }

    private fun loadComments(pageKey: String?) {
        if (pageKey != null) isLoadingMore = true
        disposables.add(
            flapNetwork.getComments(commentItem.socialServiceActivityId, COMMENTS_PAGE_SIZE, pageKey)
                .subscribeOnIo()
                .observeOnMain()
                .doFinally { if (pageKey != null) isLoadingMore = false }
                .subscribe({ result ->
                    val activity = result.items?.firstOrNull { it.id == commentItem.socialServiceActivityId } ?: result.items?.firstOrNull()
                    val comments = activity?.commentary.orEmpty()
                        .filter { it.isComment && !it.hidden }
                        .map { it.toCommentaryFromModel() }
                        .sortedBy { it.dateCreated }
                        // A comment's replies come right under it.
                        .flatMap { comment -> listOf(comment) + comment.referredByItems.orEmpty() }
                    val loaded = if (pageKey == null) comments else thread.value.comments + comments
                    thread.value = CommentThread(loaded, activity?.pageKey)
                    count.value = maxOf(activity?.commentCount ?: 0, loaded.size)
                }, { e -> error.value = CommentaryErrorState.Error(e) })
        )
    }

    fun clearError() {
        error.value = CommentaryErrorState.None
    }

    /** Posts [text] as a comment on the item, or as a reply to the reply target's comment. */
    fun submitComment(activity: Activity, text: MentionTextState, onPostEnded: () -> Unit) {
        composer = ViewModelProvider(activity as ViewModelStoreOwner)[MentionsViewModel::class.java]
        this.onPostEnded = onPostEnded
        post(text, replyTarget?.parentCommentId, force = false)
    }

    /** Posts the comment the server warned about as it is. */
    fun postCommentAnyway() {
        isToxicCommentDialogVisible = false
        heldComment?.let { post(it, heldParentId, force = true) }
    }

    /** Closes the warning and keeps the comment for the user to edit. */
    fun dismissToxicCommentDialog() {
        isToxicCommentDialogVisible = false
    }

    private fun post(text: MentionTextState, parentId: String?, force: Boolean) {
        val links = text.mentionSpans.map { span ->
            MentionLink().apply {
                userid = span.mention.id
                username = span.mention.username
                displayName = span.mention.displayName
                start = span.start
                end = span.end
            }
        }
        isSubmittingComment = true
        disposables.add(
            flapNetwork.comment(commentItem.socialServiceActivityId, text.displayText(), links, parentId, force)
                .subscribeOnIo()
                .observeOnMain()
                .doFinally {
                    isSubmittingComment = false
                    if (!isToxicCommentDialogVisible) onPostEnded?.invoke()
                }
                .subscribe({ response ->
                    when {
                        response.success -> {
                            heldComment = null
                            replyTargetState = null
                            composer?.clear()
                            refresh()
                        }
                        response.errorcode == TOXIC_COMMENT_WARNING -> {
                            heldComment = text
                            heldParentId = parentId
                            toxicCommentMessage = response.errormessage ?: ""
                            isToxicCommentDialogVisible = true
                        }
                        else -> error.value = CommentaryErrorState.Error(RuntimeException(response.errormessage))
                    }
                }, { e -> error.value = CommentaryErrorState.Error(e) })
        )
    }

    fun showDeleteConfirmation(comment: Commentary) {
        targetComment = comment
        isDeleteConfirmationVisible = true
    }

    fun dismissDeleteConfirmation() {
        isDeleteConfirmationVisible = false
    }

    /** Removes the comment the confirmation was about, then fetches the thread again. */
    fun confirmDelete() {
        isDeleteConfirmationVisible = false
        val comment = targetComment ?: return
        send(flapNetwork.removeComment(commentItem.socialServiceActivityId, comment.id)) { refresh() }
    }

    fun showReportConfirmation(comment: Commentary) {
        targetComment = comment
        isReportConfirmationVisible = true
    }

    fun dismissReportConfirmation() {
        isReportConfirmationVisible = false
    }

    /** Flags the comment as inappropriate, in the section the item is reported in. */
    fun confirmReport() {
        isReportConfirmationVisible = false
        val comment = targetComment ?: return
        send(flapNetwork.flagComment(
            commentItem.id,
            commentItem.reportSectionId ?: commentItem.currentSectionId,
            comment.sourceURL,
            "inappropriate",
            comment.id,
            comment.userid,
        ))
    }

    fun showBlockUserConfirmation(comment: Commentary) {
        targetComment = comment
        isBlockUserConfirmationVisible = true
    }

    fun dismissBlockUserConfirmation() {
        isBlockUserConfirmationVisible = false
    }

    /** Blocks the comment's author; their comments leave the thread when it is fetched again. */
    fun confirmBlockUser() {
        isBlockUserConfirmationVisible = false
        val authorId = targetComment?.userid ?: return
        send(flapNetwork.block(listOf(authorId), commentItem.service)) { refresh() }
    }

    /** Sends [request]: a success runs [onSuccess]; a refusal or a failure becomes the error shown. */
    private fun <T : FlipboardBaseResponse> send(request: Observable<T>, onSuccess: () -> Unit = {}) {
        disposables.add(request.subscribeOnIo().observeOnMain().subscribe({ response ->
            if (response.success) onSuccess() else error.value = CommentaryErrorState.Error(RuntimeException(response.errormessage))
        }, { e -> error.value = CommentaryErrorState.Error(e) }))
    }

    fun openSectionLink(activity: Activity, link: ValidSectionLink) {
        SectionLinkHandler.build(link).open(activity, commentItem.navFrom)
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    companion object {
        /** The reply code of a comment the server finds hostile; sending it with force posts it. */
        const val TOXIC_COMMENT_WARNING = 1108

        /** How many comments the server sends at a time. */
        private const val COMMENTS_PAGE_SIZE = 25
    }
}
