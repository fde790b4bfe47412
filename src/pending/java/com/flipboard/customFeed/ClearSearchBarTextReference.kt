/*
 * Zero-argument callback that asks the held view model to clear the search bar text.
 */
package com.flipboard.customFeed

class ClearSearchBarTextReference(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        clearSearchBarText2()
    }

    fun clearSearchBarText2() {
        viewModel.clearSearchBarText()
    }
}
