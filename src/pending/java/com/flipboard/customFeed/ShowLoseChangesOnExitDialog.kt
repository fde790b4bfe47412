package com.flipboard.customFeed

import e0.a2_2

import k0.m_2
import k0.o_2

internal class ShowLoseChangesOnExitDialog(
    private val hasSavedChanges: Boolean
) : (m_2, Int) -> Unit {

    override fun invoke(composer: m_2, changed: Int) {
        this.content(composer, changed)
    }

    fun content(composer: m_2, changed: Int) {
        // Body runs unless (changed and 11) equals 2 and i() is true. For example, changed = 2
        // gives 2 and depends on i(), while changed = 3 gives 3 and always runs. Otherwise F() is
        // called.
        if ((changed and 11) != 2 || !composer.i()) {
            if (o_2.K()) {
                o_2.V(
                    -11987253,
                    changed,
                    -1,
                    "com.flipboard.customFeed.CustomFeedPresenter.ShowLoseChangesOnExitDialog.<anonymous> (CustomFeedPresenter.kt:1283)"
                )
            }
            // A true hasSavedChanges selects the save wording; false selects the create wording.
            a2_2.b(
                if (hasSavedChanges) {
                    "You have unsaved changes to your custom feed, do you want to save before you exit?"
                } else {
                    "Your new custom feed is not yet created, do you want to create it before you exit?"
                },
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            composer.F()
        }
    }
}
