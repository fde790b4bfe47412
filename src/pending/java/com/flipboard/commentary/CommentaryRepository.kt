/*
 * Wraps a network service for comment threads, likes, flips and comment actions (post, delete,
 * flag, block) and turns each response into a result the UI layer can read. Most methods run their
 * call on the IO dispatcher and map a FlapResponse the same way: Success passes the server's value
 * through, and Error is folded into a new result with success false and the exception's message.
 * Failures on the thread-fetch, post and activity paths also go to logCommentsFailure, which
 * builds a JSON context for the crash logger. Thread loads pass the first returned item through
 * filterMutedComments, and posting a comment chains a second request that fetches the new comment
 * by id.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.response.Item
import commentary2.CommentFailureReason
import commentary2.CommentTracking
import commentary2.CommentaryThread
import commentary2.CommentaryUiState
import commentary2.emptyCommentaryThread
import commentary2.threadNumbering
import commentary2.toThreadOrder
import crashlogging.CrashLogger
import flaputil.isNetworkException
import flaputil.toFlapResult
import flipboard.toolbox.usage.UsageEvent
import app.util2.DisplayUtils
import jsonconfig.flapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonObject
import mapping.toCommentary
import networking.FlapResponse
import sectionlinks.SectionLinkUtils

/**
 * getMutedAuthorsFunction is called afresh on every thread filter, so changes to the muted list
 * apply on the next load. getCommonItemUsageEvent may return null, in which case no usage event is
 * sent for a posted comment.
 */
class CommentaryRepository(
    private val flapService: FlapService,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String?, String?) -> UsageEvent?,
    private val crashLogger: CrashLogger
) {

    /**
     * Fetch the result of getCommentary without performing any filtering
     */
    private suspend fun fetchCommentary(socialId: String): CommentaryResult = withContext(Dispatchers.IO) {
        // A Success whose value reports failure is still returned as-is after logging, so callers
        // must check isSuccess rather than the response type.
        when (val result = flapService.getCommentary(listOf(socialId), ignoreCache = false)) {
            is FlapResponse.Success -> {
                if (!result.value.isSuccess) logCommentsFailure(
                    "CommentsFailure:fetchCommentarySuccess",
                    extras = mapOf("socialId" to socialId),
                    result = result.value
                )
                result.value
            }

            is FlapResponse.Error -> {
                logCommentsFailure(
                    "CommentsFailure:fetchCommentaryError",
                    result.error,
                    result = result.toFlapResult(),
                    extras = mapOf("socialId" to socialId)
                )
                // Items are left at their default here, while fetchComments sets them to an empty
                // list. Callers in this class check isSuccess before reading items, so the
                // difference does not reach them.
                CommentaryResult().apply {
                    success = false
                    message = result.error?.message
                }
            }
        }
    }

    /**
     *  Fetch a single page of results from getComments, without performing any filtering
     */
    private suspend fun fetchComments(socialId: String, pageKey: String?): CommentaryResult = withContext(Dispatchers.IO) {
        // Requests 25 comments per page. A null pageKey is passed to the service unchanged and
        // logged as an empty string.
        when (val result = flapService.getComments2(listOf(socialId), 25, pageKey)) {
            is FlapResponse.Success -> {
                if (!result.value.isSuccess) {
                    logCommentsFailure(
                        "CommentsFailure:fetchCommentsSuccess",
                        extras = mapOf("socialId" to socialId, "pageKey" to pageKey.orEmpty()),
                        result = result.value
                    )
                }
                result.value
            }

            is FlapResponse.Error -> {
                logCommentsFailure(
                    "CommentsFailure:fetchCommentsError",
                    result.error,
                    result = result.toFlapResult(),
                    extras = mapOf("socialId" to socialId, "pageKey" to pageKey.orEmpty())
                )
                CommentaryResult(items = emptyList()).apply { // Explicitly set to not return any comments
                    success = false
                    message = result.error?.message
                }
            }
        }
    }

    /**
     * Unlike the other fetches, this call is not wrapped in withContext, so it runs in the
     * caller's coroutine context.
     */
    private suspend fun fetchFlips(commentItem: CommentaryUiState): Pair<CommentaryResultItem?, CommentaryLoadState> {
        val result: FlapResponse<CommentaryResult> = flapService.getFlips(listOf(commentItem.socialId))
        // Success requires three things: the response is a Success, its FlapResult form is a
        // CommentaryResult, and that result reports success. Only then is the first item returned,
        // which may itself be null.
        if (result is FlapResponse.Success && result.toFlapResult() is CommentaryResult && (result.toFlapResult() as CommentaryResult).isSuccess) {
            val value = result.value.items?.firstOrNull()
            return Pair(value, CommentaryLoadState.Success)
        }
        // In every other case the converted result is kept if it is a CommentaryResult. Otherwise
        // a bare FlapResult with success false is built, so the Error state never carries null.
        val flapResult = (result.toFlapResult() as? CommentaryResult) ?: FlapResult().apply { success = false }
        return Pair(null, CommentaryLoadState.Error(flapResult))
    }

    private suspend fun fetchLikes(commentItem: CommentaryUiState): Pair<CommentaryResultItem?, CommentaryLoadState> {
        val result = flapService.getLikes(listOf(commentItem.socialId))
        // Same three-part success test as fetchFlips. The two methods differ only in the service
        // call they make.
        if (result is FlapResponse.Success && result.toFlapResult() is CommentaryResult && (result.toFlapResult() as CommentaryResult).isSuccess) {
            val value = result.value.items?.firstOrNull()
            return Pair(value, CommentaryLoadState.Success)
        }
        val flapResult = (result.toFlapResult() as? CommentaryResult) ?: FlapResult().apply { success = false }
        return Pair(null, CommentaryLoadState.Error(flapResult))
    }

    /**
     * A null item yields an empty thread rather than null, so a successful load always hands the
     * caller a thread.
     */
    private fun filterMutedComments(item: CommentaryResultItem?): CommentaryThread {
        if (item == null) {
            return emptyCommentaryThread()
        }
        val mutedAuthors = getMutedAuthorsFunction()
        // Null entries are dropped before mapping, and a null list becomes an empty one.
        val allComments = item.items?.filterNotNull()?.map { it.toCommentary() } ?: emptyList()
        // A comment is kept only if its author is not muted and isHidden is not true; a null
        // isHidden counts as visible. For example, with comments by A, B and C, B muted and C
        // hidden, only A's comment remains.
        val comments = allComments.filter { it.authorId !in mutedAuthors && it.isHidden != true }
        // Ordering and numbering are computed from the filtered list, so the numbering covers only
        // the comments that stay visible.
        val threadOrder = comments.toThreadOrder()
        val threadNumbering = threadOrder.threadNumbering()
        return CommentaryThread(item.id, threadOrder, threadNumbering)
    }

    /**
     * Used only by addComment. Failures here are not logged, and an Error becomes a result with
     * success false and the exception message.
     */
    private suspend fun loadCommentById(commentId: String): CommentaryResult = withContext(Dispatchers.IO) {
        when (val commentById = flapService.getCommentById(commentId)) {
            is FlapResponse.Success -> commentById.value
            is FlapResponse.Error -> CommentaryResult().apply {
                success = false
                message = commentById.error?.message
            }
        }
    }

    private fun logCommentsFailure(
        name: String,
        e: Throwable? = null,
        commentItem: CommentaryUiState? = null,
        result: FlapResult? = null,
        extras: Map<String, String> = emptyMap(),
    ) {
        try {
            // Builds a context shaped as commentsFailure, holding extras, then flapError when a
            // result is given and commentItem when one is given. The commentItem is serialized
            // under a key equal to its socialId.
            val context = buildJsonObject {
                putJsonObject("commentsFailure") {
                    putJsonObject("extras") {
                        extras.forEach {
                            put(it.key, JsonPrimitive(it.value))
                        }
                    }
                    if (result != null) {
                        putJsonObject("flapError") {
                            put("message", JsonPrimitive(result.message))
                            put("errorMessage", JsonPrimitive(result.errorMessage))
                            put("code", JsonPrimitive(result.code.toString()))
                        }
                    }
                    if (commentItem != null) {
                        putJsonObject("commentItem") {
                            put(commentItem.socialId, flapJson.encodeToJsonElement(commentItem))
                        }
                    }
                }
            }

            // Appends ":NetworkException" when the cause is a network exception, giving for
            // example "CommentsFailure:fetchCommentaryError:NetworkException". A null cause adds
            // nothing.
            val message = name + if (e != null && e.isNetworkException()) {
                ":NetworkException"
            } else ""

            // The name is wrapped in an IllegalStateException with the original throwable,
            // possibly null, as its cause, so each failure kind is reported under its own message.
            crashLogger.log(IllegalStateException(message, e), context.toString())
        } catch (e: Exception) {
            if (DisplayUtils.debugEnabled) {
                crashLogger.log(e, "unexpected parsing error in logging comments failure")
            }
        }
    }

    /**
     * Try to post a comment to the server
     */
    suspend fun addComment(
        text: String,
        mentionLinks: List<MentionLink>,
        parentId: String?,
        commentItem: CommentaryUiState,
        forceUpload: Boolean
    ): Pair<Commentary?, AddCommentResult> {
        // Each mention link is encoded to its own JSON string, and the service receives a list of
        // strings.
        val encodedMentionLinks = mentionLinks.map {
            flapJson.encodeToString(MentionLink.serializer(), it)
        }
        // Set inside the IO block and returned alongside the state. It stays null on every failure
        // path, and also on success when the new comment cannot be fetched or parsed.
        var parsedComment: Commentary? = null
        val replyState: AddCommentResult = withContext(Dispatchers.IO) {
            when (val result =
                flapService.postComment(commentItem.socialId, text, encodedMentionLinks, parentId, forceUpload)) {
                is FlapResponse.Success -> {
                    // The id is read before the success check but used only when the post
                    // succeeded.
                    val commentId = result.value.id
                    if (!result.value.isSuccess) {
                        logCommentsFailure(
                            "CommentsFailure:addCommentSuccess",
                            commentItem = commentItem,
                            result = result.value,
                            extras = mapOf(
                                "isRootComment" to (parentId == null).toString(),
                                "wasForceUpload" to forceUpload.toString(),
                                "hadMentionLinkCount" to mentionLinks.size.toString()
                            )
                        )

                        // Returning from withContext here skips the usage event and
                        // CommentTracking below, so only successful posts are counted. Code 1108
                        // maps to TOXIC_COMMENT_WARNING, 1109 to UNVERIFIED_USER, and any other
                        // code to OTHER.
                        return@withContext when (result.value.code) {
                            1108 -> AddCommentResult.Failure(CommentFailureReason.TOXIC_COMMENT_WARNING)
                            1109 -> AddCommentResult.Failure(CommentFailureReason.UNVERIFIED_USER)
                            else -> AddCommentResult.Failure(CommentFailureReason.OTHER)
                        }
                    }
                    // When the server returns no id, no follow-up request is made. The result is
                    // still Success, with a null comment.
                    if (commentId != null) {
                        val comment = loadCommentById(commentId)
                        // The new comment is taken as the first entry of the first item in the
                        // by-id response.
                        val parsedResult = comment.items?.firstOrNull()?.items?.firstOrNull()?.toCommentary()
                        if (parsedResult != null) {
                            // The parent is set from the request argument, so a reply links to the
                            // comment it answered.
                            parsedResult.parentId = parentId
                            parsedComment = parsedResult
                        }
                    }
                    //note: AddCommentResult.Success is returned, even if a comment couldn't be parsed from json.. can this happen?
                }

                is FlapResponse.Error -> {
                    logCommentsFailure(
                        "CommentsFailure:addCommentError",
                        result.error,
                        commentItem = commentItem,
                        result = result.toFlapResult(),
                        extras = mapOf(
                            "isRootComment" to (parentId == null).toString(),
                            "wasForceUpload" to forceUpload.toString(),
                            "hadMentionLinkCount" to mentionLinks.size.toString()
                        )
                    )
                    // Transport errors always map to OTHER, whatever the cause, and skip the usage
                    // event and tracking.
                    return@withContext AddCommentResult.Failure(CommentFailureReason.OTHER)
                }
            }

            // add usage event now that we have an id and parent
            getCommonItemUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.comment,
                commentItem.itemId,
                commentItem.sectionId
            )?.let {
                // tap_count is filled with the number of mention links in the posted comment, and
                // the event is then submitted.
                it.set(UsageEvent.CommonEventData.method, commentItem.method)
                it.set(UsageEvent.CommonEventData.tap_count, mentionLinks.size)
                it.submit(true)
            }

            // Reached only after a successful post, whether or not the new comment could be
            // parsed.
            CommentTracking.onCommentAdded(commentItem.sectionId)

            AddCommentResult.Success
        }

        return Pair(parsedComment, replyState)
    }

    /**
     * Neither success-with-failure nor Error is logged here. The Error case fills errorMessage,
     * not message as the thread fetches do.
     */
    suspend fun blockUser(userId: String): FlapResult = withContext(Dispatchers.IO) {
        when (val result = flapService.blockUserById(listOf(userId), "flipboard")) {
            is FlapResponse.Success -> {
                result.value
            }

            is FlapResponse.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }
        }
    }

    suspend fun deleteComment(commentary: Commentary, socialId: String): FlapResult = withContext(Dispatchers.IO) {
        // Identifies the comment by the thread's socialId plus the comment's own id. An Error
        // becomes a result with success false and errorMessage set.
        return@withContext when (val result: FlapResponse<FlapResult> = flapService.removeComment(socialId, commentary.id)) {
            is FlapResponse.Success -> {
                result.value
            }

            is FlapResponse.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }
        }
    }

    suspend fun flagComment(commentItem: CommentaryUiState, commentary: Commentary): FlapResult = withContext(Dispatchers.IO) {
        // The item id sent is sourceItemId when present and itemId otherwise. The reason is always
        // "reportComment".
        when (val result = flapService.flagComment(
            commentItem.socialId,
            commentItem.sourceItemId ?: commentItem.itemId,
            commentary.socialId,
            "reportComment",
            commentary.id,
            commentary.authorId
        )) {
            is FlapResponse.Success -> {
                result.value
            }

            is FlapResponse.Error -> {
                FlapResult().apply {
                    success = false
                    errorMessage = result.error?.message
                }
            }
        }
    }

    /**
     * A failed load still returns an empty list, never null, so callers must read the state to
     * tell failure from having no flips.
     */
    suspend fun getFlips(currentCommentItem: CommentaryUiState): Pair<List<Commentary>?, CommentaryLoadState> {
        val (item, state) = fetchFlips(currentCommentItem)
        val comments = item?.items?.filterNotNull()?.map { commentaryItem: Item ->
            commentaryItem.toCommentary()
        }?.filter {
            // A flip is kept only when sectionLinks is present and validOnly returns a non-null
            // value for it. A valid but empty result still passes this check.
            it.sectionLinks?.let { links -> SectionLinkUtils.validOnly(links) } != null
        }
        return Pair(comments ?: emptyList(), state)
    }

    suspend fun getLikes(currentCommentItem: CommentaryUiState): Pair<List<Commentary>?, CommentaryLoadState> {
        val (item, state) = fetchLikes(currentCommentItem)
        // Likes are mapped without any filtering, unlike flips and comment threads.
        val comments = item?.items?.filterNotNull()?.map { commentaryItem: Item ->
            commentaryItem.toCommentary()
        }
        return Pair(comments ?: emptyList(), state)
    }

    /**
     * Fetch a page of comment thread content
     */
    suspend fun loadCommentaryThread(socialId: String, pageKey: String?): Pair<CommentaryThread?, CommentaryLoadState> {
        // Only the first item of the page is used as the thread. On failure the thread is null and
        // the Error state carries the whole result for the caller to inspect.
        val result = fetchComments(socialId, pageKey)
        return if (result.isSuccess) {
            Pair(filterMutedComments(result.items?.firstOrNull()), CommentaryLoadState.Success)
        } else {
            Pair(null, CommentaryLoadState.Error(result))
        }
    }

    /**
     * Follows the logging pattern of the thread fetches, but on Error it sets errorMessage rather
     * than message.
     */
    suspend fun refreshCommentActivity(socialId: String): CommentaryResult = withContext(Dispatchers.IO) {
        when (val commentActivityResponse = flapService.getCommentaryActivity(listOf(socialId))) {
            is FlapResponse.Success -> {
                if (!commentActivityResponse.value.isSuccess) {
                    logCommentsFailure(
                        "CommentsFailure:refreshCommentActivitySuccess",
                        null,
                        result = commentActivityResponse.value,
                        extras = mapOf("socialId" to socialId)
                    )
                }
                commentActivityResponse.value
            }
            is FlapResponse.Error -> {
                logCommentsFailure(
                    "CommentsFailure:refreshCommentActivityError",
                    commentActivityResponse.error,
                    result = commentActivityResponse.toFlapResult(),
                    extras = mapOf("socialId" to socialId)
                )
                CommentaryResult().apply {
                    success = false
                    errorMessage = commentActivityResponse.error?.message
                }
            }
        }
    }

    suspend fun refreshCommentaryThread(socialId: String): Pair<CommentaryThread?, CommentaryLoadState> {
        // Fetches the full commentary for the item rather than a page, then applies the same muted
        // and hidden filtering as loadCommentaryThread.
        val result = fetchCommentary(socialId)
        return if (result.isSuccess) {
            Pair(filterMutedComments(result.items?.firstOrNull()), CommentaryLoadState.Success)
        } else {
            Pair(null, CommentaryLoadState.Error(result))
        }
    }

    companion object
}
