package com.flipboard.customFeed

/**
 * Forwards each title edit, unchanged, to the view model.
 */
class TitleChangedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(p0: String) {
        onTitleChanged2(p0)
    }

    fun onTitleChanged2(p0: String) {
        viewModel.onTitleChanged(p0)
    }
}
