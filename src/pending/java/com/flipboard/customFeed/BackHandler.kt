package com.flipboard.customFeed

import k0.k1_2

internal class BackHandler(
    private val presenter: CustomFeedPresenter,
    private val exitFlag: k1_2<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Nothing would be lost: leave directly, otherwise ask first
        if (presenter.viewModel.isExistingFeed() && !presenter.viewModel.hasUnsavedChanges()) {
            presenter.activity.finish()
        } else {
            // A new feed always ends up here, even with no edits; raising the flag asks before
            // leaving.
            exitFlag.value = true
        }
    }
}
