/*
 * On invoke, switches the presenter's view model back to the Landing page.
 */
package com.flipboard.customFeed

class LandingNavigation(private val presenter: CustomFeedPresenter) : () -> Unit {
    override operator fun invoke() {
        CustomFeedPresenter.getViewModel(presenter).onChangeScreen(CustomFeedPage.Landing)
    }
}
