/*
 * Builds the content of the exit dialog on the landing screen. It reads isExistingFeed() as
 * hasSavedChanges and reuses a remembered DismissDialog that only clears exitFlag. Both are handed
 * to presenter.showLoseChangesOnExitDialog together with a ConfirmExit, which clears the same flag
 * and then finishes the activity.
 */
package com.flipboard.customFeed

import k0.k1_2
import k0.m_2
import k0.o_2

internal class AnimatedExitContent(
    private val presenter: CustomFeedPresenter,
    private val exitFlag: k1_2<Boolean>
) : Function3<q.j_2, m_2, Int, Unit> {

    override fun invoke(animatedVisibilityScope: q.j_2, composer: m_2, changed: Int) {
        if (o_2.K()) {
            o_2.V(
                -605042488,
                changed,
                -1,
                "com.flipboard.customFeed.CustomFeedPresenter.ContentView.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:142)"
            )
        }
        val hasSavedChanges = presenter.viewModel.isExistingFeed()
        // The dismiss action is remembered across recompositions
        composer.x(1080467218)
        var dismiss = composer.y()
        if (dismiss == m_2.a.a()) {
            dismiss = DismissDialog(exitFlag)
            composer.q(dismiss)
        }
        val dismissAction = dismiss as () -> Unit
        composer.N()
        // Unlike the dismiss action, ConfirmExit is constructed anew on every pass through this
        // method.
        presenter.showLoseChangesOnExitDialog(
            hasSavedChanges,
            dismissAction,
            ConfirmExit(
                presenter = presenter,
                exitFlag = exitFlag
            ),
            composer,
            0x1030,
        )
        if (o_2.K()) {
            o_2.U()
        }
    }
}
