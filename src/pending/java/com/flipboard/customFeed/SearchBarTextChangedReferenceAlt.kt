/*
 * Function value that passes every new search bar string through onSearchBarTextChanged3 to the
 * view model's onSearchBarTextChanged.
 */
package com.flipboard.customFeed

class SearchBarTextChangedReferenceAlt(private val viewModel: CustomFeedViewModel) :
    (String) -> Unit {
    override fun invoke(p0: String) {
        onSearchBarTextChanged3(p0)
    }

    fun onSearchBarTextChanged3(p0: String) {
        viewModel.onSearchBarTextChanged(p0)
    }
}
