/*
 * Item content for a lazy list that draws one commentary per index as a CommentaryItem. invoke
 * delegates to renderCommentItem, which first fills in the change bits for the item scope and the
 * index, then either skips the whole group or composes the row. Each row gets new callbacks bound
 * to its own commentary, for select, first section link and mention, routed through onEvent or the
 * presenter.
 */
package com.flipboard.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import com.flipboard.data.models.Commentary
import commentaryviews.CommentaryItem

internal class CommentItemsContent(
    private val commentaries: List<Commentary>,
    private val text: String,
    private val flag: Boolean,
    private val presenter: CommentaryPresenter,
    private val onEvent: (CommentaryEvent) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        renderCommentItem(items, index, composer, changed)
    }

    @OptIn(InternalComposeApi::class)
    private fun renderCommentItem(
        items: LazyItemScope,
        index: Int,
        m: Composer,
        i1: Int
    ) {
        // Resolve the $changed bits the caller left undetermined
        var i = i1
        // The scope's change state sits in mask 14; when the caller left it zero, the composer is
        // asked: 4 if items changed, 2 if not.
        if ((i1 and 14) == 0) {
            i = (if (m.changed(items)) 4 else 2) or i1
        }
        // The index gets the same treatment in mask 112: 32 if changed, 16 if not. Example: i1 = 0
        // with nothing changed gives i = 2 or 16 = 18.
        if ((i1 and 112) == 0) {
            i = i or if (m.changed(index)) 32 else 16
        }
        // Skipping needs i and 731 to equal 146, that is both slots unchanged (2 and 16) plus bit
        // 128, which only i1 can supply. So i1 = 0 always composes, while i1 = 128 with nothing
        // changed gives 146 and skips when the composer is skipping.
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
            val commentary = commentaries[index]
            CommentaryItem(
                commentary = commentary,
                text = text,
                showArticleContext = flag,
                context = presenter.getCommentaryViewModelOf().getTruncatedContext(m.consume(LocalContext), false, commentary),
                onItemClick = CommentSelectAction(onEvent, commentary),
                onClickSectionLinksCrumbs = SectionLinkAction(commentary, presenter),
                mentionClickAction = MentionAction(presenter, commentary),
                m = m,
                i = 4104
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
