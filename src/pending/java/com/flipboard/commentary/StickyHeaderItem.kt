/*
 * Lazy-list content for the sticky header that draws ContextStatusHeader from uiState.header()
 * each time it composes. It holds only uiState, takes no callbacks, and wraps the drawing in trace
 * events when tracing is on.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import commentary2.CommentaryUiState
import commentaryviews.ContextStatusHeader

internal class StickyHeaderItem(
    private val uiState: CommentaryUiState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(stickyHeader: LazyItemScope, m: Composer, int: Int) {
        renderStickyHeader(stickyHeader, m, int)
    }

    private fun renderStickyHeader(stickyHeader: LazyItemScope, m: Composer, i: Int) {
        // Same skip test as the other header items: (i and 81) == 16 with a skipping composer
        // jumps to the group end, and any other value composes.
        if ((i and 81 != 16 || !m.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    337502037,
                    i,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.headerSheetContent.<anonymous> (CommentaryPresenter.kt:412)"
                )
            }
            ContextStatusHeader(uiState.header(), m, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            m.skipToGroupEnd()
        }
    }
}
