/*
 * Lazy-list item content that draws one flip per index as a CommentRow; section-link clicks in a
 * row go to the presenter through SectionLinkClickAction. renderFlipItem resolves the change bits
 * for the scope and the index, then skips the group or composes the row.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.flipboard.data.models.Commentary
import commentaryviews.CommentRow

internal class FlipsItemsContent(
    private val commentaries: List<Commentary>,
    private val presenter: CommentaryPresenter
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        renderFlipItem(items, index, composer, changed)
    }

    private fun renderFlipItem(
        items: LazyItemScope,
        index: Int,
        m: Composer,
        i1: Int
    ) {
        // Resolve the $changed bits the caller left undetermined
        var i = i1
        // When the caller left the scope bits (mask 14) zero, the composer is asked: 4 if changed,
        // 2 if not; the index gets 32 or 16 the same way.
        if ((i1 and 14) == 0) {
            i = (if (m.changed(items)) 4 else 2) or i1
        }
        if ((i1 and 112) == 0) {
            i = i or if (m.changed(index)) 32 else 16
        }
        // Skips only when i and 731 equals 146: both slots unchanged plus bit 128 from i1. For
        // example i1 = 128 gives 128 or 2 or 16 = 146.
        if ((i and 731) == 146 && m.skipping) {
            m.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    i,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)"
                )
            }
            // commentaries[index] throws if index is past the end of the list.
            CommentRow(commentaries[index], SectionLinkClickAction(presenter), m, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
