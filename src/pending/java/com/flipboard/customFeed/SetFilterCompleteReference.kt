/*
 * Zero-argument callback that calls onSetFilterComplete on the held view model through
 * onSetFilterComplete2.
 */
package com.flipboard.customFeed

class SetFilterCompleteReference(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        onSetFilterComplete2()
    }

    fun onSetFilterComplete2() {
        viewModel.onSetFilterComplete()
    }
}
