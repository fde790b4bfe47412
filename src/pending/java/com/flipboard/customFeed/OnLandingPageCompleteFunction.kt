/*
 * Callback that tells the view model the landing page is complete.
 */
package com.flipboard.customFeed

internal class OnLandingPageCompleteFunction(
    private val viewModel: CustomFeedViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.onLandingPageComplete()
    }
}
