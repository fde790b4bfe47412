/*
 * Callback that notifies the view model a title was entered.
 */
package com.flipboard.customFeed

internal class OnTitleEnteredFunction(
    private val viewModel: CustomFeedViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.onTitleEntered()
    }
}
