/*
 * Zero-argument callback; each call makes the held view model clear its search bar text.
 */
package com.flipboard.customFeed

class ClearSearchBarTextReferenceAlt(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        clearSearchBarText3()
    }

    fun clearSearchBarText3() {
        viewModel.clearSearchBarText()
    }
}
