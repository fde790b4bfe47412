/*
 * Resets the search and then clears the search bar text, fetching the presenter's view model again
 * for each of the two calls.
 */
package com.flipboard.customFeed

class ResetSearchState(private val presenter: CustomFeedPresenter) : () -> Unit {
    override operator fun invoke() {
        CustomFeedPresenter.getViewModel(presenter).resetSearch()

        CustomFeedPresenter.getViewModel(presenter).clearSearchBarText()
    }
}
