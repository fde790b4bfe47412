/*
 * Function value taking a FilterType and forwarding it through goToAddFilterTopicScreen2 to the
 * view model's goToAddFilterTopicScreen.
 */
package com.flipboard.customFeed

class AddFilterTopicReference(private val viewModel: CustomFeedViewModel) : (FilterType) -> Unit {
    override fun invoke(p0: FilterType) {
        goToAddFilterTopicScreen2(p0)
    }

    fun goToAddFilterTopicScreen2(p0: FilterType) {
        viewModel.goToAddFilterTopicScreen(p0)
    }
}
