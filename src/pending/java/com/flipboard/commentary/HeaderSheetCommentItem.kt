/*
 * Lazy-list item content that draws the sheet's header as a FlipAttributionWithCaption. Caption
 * text and the context-item flag come from uiState, and flag sets whether the attribution shows.
 * The header drives four callbacks: section select through onEvent, first and last section link,
 * and mention matching through the presenter. The whole group is skipped when the caller's bits
 * allow it.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import commentaryviews.CommentHeaderViews
import commentary2.CommentaryUiState
import commentaryviews.FlipAttributionWithCaption

internal class HeaderSheetCommentItem(
    private val header: CommentHeaderViews,
    private val uiState: CommentaryUiState,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
    private val onEvent: ((CommentaryEvent) -> Unit)?,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, m: Composer, int: Int) {
        renderCommentHeader(item, m, int)
    }

    @OptIn(InternalComposeApi::class)
    private fun renderCommentHeader(item: LazyItemScope, m: Composer, i: Int) {
        // Reads as (i and 81) != 16, since infix and binds tighter than !=; only a value of 16 in
        // that mask, with the composer skipping, reaches skipToGroupEnd.
        if ((i and 81 != 16 || !m.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1751550019,
                    i,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous>.<anonymous> (CommentaryPresenter.kt:418)"
                )
            }
            // The truncated context is requested with true and no commentary, where comment rows
            // pass false and their own commentary; LocalContext is read through the composer.
            FlipAttributionWithCaption(
                header = header,
                captionText = uiState.captionText,
                showAttribution = flag,
                isContextItem = uiState.isContextItem,
                context = presenter.getCommentaryViewModelOf().getTruncatedContext(
                    m.consume(LocalContext),
                    true,
                    null
                ),
                sectionClickAction = CommentHeaderSelectAction(onEvent, header),
                onClickSectionLinksFirst = CommentHeaderFirstLinkAction(header, presenter),
                onClickSectionLinksLast = CommentHeaderLastLinkAction(header, presenter),
                mentionAction = CommentHeaderMentionAction(presenter, header),
                m = m,
                i = 32776
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            m.skipToGroupEnd()
        }
    }
}
