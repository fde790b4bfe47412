/*
 * Function value that forwards each requested CustomFeedPage, unchanged, to the view model's
 * onChangeScreen.
 */
package com.flipboard.customFeed

class ChangeScreenReference(private val viewModel: CustomFeedViewModel) :
    (CustomFeedPage) -> Unit {
    override fun invoke(p0: CustomFeedPage) {
        onChangeScreen2(p0)
    }

    fun onChangeScreen2(p0: CustomFeedPage) {
        viewModel.onChangeScreen(p0)
    }
}
