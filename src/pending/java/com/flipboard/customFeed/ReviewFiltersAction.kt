/*
 * Switches to the ReviewFilters page and then clears the search bar text, using one view model
 * lookup for both calls.
 */
package com.flipboard.customFeed

class ReviewFiltersAction(private val presenter: CustomFeedPresenter) : () -> Unit {
    override operator fun invoke() {
        val viewModel: CustomFeedViewModel = CustomFeedPresenter.getViewModel(presenter)

        viewModel.onChangeScreen(CustomFeedPage.ReviewFilters)
        viewModel.clearSearchBarText()
    }
}
