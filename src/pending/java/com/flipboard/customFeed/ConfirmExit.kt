/*
 * Exit confirmation: clears exitFlag first, then finishes the presenter's activity.
 */
package com.flipboard.customFeed

import k0.k1_2

internal class ConfirmExit(
    private val presenter: CustomFeedPresenter,
    private val exitFlag: k1_2<Boolean>
) : () -> Unit {

    override fun invoke() {
        exitFlag.value = false
        presenter.activity.finish()
    }
}
