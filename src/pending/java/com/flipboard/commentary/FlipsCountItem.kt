/*
 * Lazy-list item content that shows how many comments the state holds, through FlipsCountText. The
 * size comes from CommentaryPresenter.getCommentsFromState(commentsState) on every render and is
 * not stored, so only commentsState is held.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import commentaryviews.FlipsCountText

internal class FlipsCountItem(
    private val commentsState: State<List<Commentary>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, m: Composer, int: Int) {
        renderFlipsCount(item, m, int)
    }

    private fun renderFlipsCount(item: LazyItemScope, m: Composer, i: Int) {
        // Infix and binds tighter than !=, so this tests (i and 81) != 16. With i = 16 and a
        // skipping composer the group is skipped; i = 0 or i = 17 always composes.
        if ((i and 81 != 16 || !m.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -124183527,
                    i,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.FlipsSheetContent.<anonymous>.<anonymous>.<anonymous> (CommentaryPresenter.kt:662)"
                )
            }
            FlipsCountText(CommentaryPresenter.getCommentsFromState(commentsState).size, m, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            m.skipToGroupEnd()
        }
    }
}
