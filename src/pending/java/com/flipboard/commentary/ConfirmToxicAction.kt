/*
 * Confirm callback that first resets the shared toxicFlag Ref to false, then shows the commentary
 * confirm dialog with the activity and the current mentions state; dismissing the dialog runs
 * ToxicDismissAction.
 */
package com.flipboard.commentary

import androidx.compose.ui.focus.FocusManager
import kotlin.jvm.internal.Ref

internal class ConfirmToxicAction(
    private val toxicFlag: Ref.BooleanRef,
    private val presenter: CommentaryPresenter,
    private val sheetState: FocusManager,
) : Function0<Unit> {
    override fun invoke() {
        toxicFlag.element = false
        presenter.getCommentaryViewModelOf().showConfirmDialog(
            presenter.getActivity(),
            presenter.getMentionsViewModelOf().state.value,
            true,
            onDismissAction = ToxicDismissAction(sheetState, presenter)
        )
    }
}
