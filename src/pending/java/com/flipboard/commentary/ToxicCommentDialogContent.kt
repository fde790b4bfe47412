/*
 * Dialog body that builds the toxic-comment confirmation message and draws it as HTML. The message
 * is a string resource formatted with the single argument returned by the view model's
 * toxicCommentFormatArg, fetched anew each time it composes.
 */
package com.flipboard.commentary

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import textviews.htmlText

internal class ToxicCommentDialogContent(private val presenter: CommentaryPresenter) :
    Function2<Composer, Int, Unit> {
    override fun invoke(m: Composer, int: Int) {
        renderToxicMessage(m, int)
    }

    private fun renderToxicMessage(m: Composer, i: Int) {
        // This uses mask 11: it skips only when (i and 11) == 2 and the composer is skipping, so i
        // = 2 skips, while i = 0 or i = 3 composes.
        if ((i and 11 != 2 || !m.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -969615329,
                    i,
                    -1,
                    "com.flipboard.commentary.CommentaryPresenter.DisplayToxicCommentDialogIfPresent.<anonymous>.<anonymous> (CommentaryPresenter.kt:741)"
                )
            }
            val context = stringResource(
                flipboard.core.R.string.toxic_comment_confirmation_message,
                arrayOf(presenter.getCommentaryViewModelOf().toxicCommentFormatArg.invoke()),
                m,
                64
            )
            htmlText(context, 0, 0L, m, 0, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            m.skipToGroupEnd()
        }
    }
}
