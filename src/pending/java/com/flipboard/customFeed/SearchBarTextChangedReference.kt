/*
 * Function value forwarding each search bar text change, unchanged, to the view model's
 * onSearchBarTextChanged.
 */
package com.flipboard.customFeed

class SearchBarTextChangedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        onSearchBarTextChanged2(p0)
    }

    fun onSearchBarTextChanged2(p0: String) {
        viewModel.onSearchBarTextChanged(p0)
    }
}
