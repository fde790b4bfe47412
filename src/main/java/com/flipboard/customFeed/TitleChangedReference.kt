package com.flipboard.customFeed

/**
 * Forwards each title edit, unchanged, to the view model.
 */
class TitleChangedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(newTitle: String) {
        onTitleChanged2(newTitle)
    }

    fun onTitleChanged2(newTitle: String) {
        viewModel.onTitleChanged(newTitle)
    }
}
