/*
 * Lazy-list item content that draws the context item header from uiState.header() with
 * ContextItemHeader, the flag, and a HeaderMentionAction that sends mentions to the presenter.
 * Drawing is wrapped in trace events when tracing is on, and the group is skipped when allowed.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import commentary2.CommentaryUiState
import commentaryviews.ContextItemHeader

internal class HeaderSheetItem(
    private val uiState: CommentaryUiState,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, m: Composer, int: Int) {
        renderHeaderSheet(item, m, int)
    }

    private fun renderHeaderSheet(item: LazyItemScope, m: Composer, i: Int) {
        // Skips only when (i and 81) == 16 and the composer is skipping; i = 16 skips, while i = 0
        // always composes.
        if ((i and 81 != 16 || !m.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1752953119,
                    i,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:402)"
                )
            }
            ContextItemHeader(uiState.header(), flag, HeaderMentionAction(presenter, uiState), m, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            m.skipToGroupEnd()
        }
    }
}
