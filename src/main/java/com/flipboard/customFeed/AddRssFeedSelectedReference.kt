package com.flipboard.customFeed

/**
 * Passes the chosen RSS feed string unchanged to the view model.
 */
class AddRssFeedSelectedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        onAddRssFeedSelected2(p0)
    }

    fun onAddRssFeedSelected2(p0: String) {
        viewModel.onAddRssFeedSelected(p0)
    }
}
