/*
 * Function value that hands each new title string straight to the view model's onTitleChanged.
 */
package com.flipboard.customFeed

class TitleChangedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(newTitle: String) {
        onTitleChanged(newTitle)
    }

    fun onTitleChanged(newTitle: String) {
        viewModel.onTitleChanged(newTitle)
    }
}
