/*
 * On invoke, fetches the presenter's view model and switches it to the AddSources page.
 */
package com.flipboard.customFeed

class AddSourcesAction(private val presenter: CustomFeedPresenter) : () -> Unit {
    override fun invoke() {
        CustomFeedPresenter.getViewModel(presenter).onChangeScreen(CustomFeedPage.AddSources)
    }
}
