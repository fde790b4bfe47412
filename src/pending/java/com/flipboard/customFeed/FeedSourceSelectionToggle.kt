/*
 * Two-argument callback for toggling a feed source: invoke delegates to setFeedSourceSelected,
 * which looks up the presenter's view model on every call rather than holding one.
 */
package com.flipboard.customFeed

class FeedSourceSelectionToggle(private val presenter: CustomFeedPresenter) :
    (FeedSource, Boolean) -> Unit {
    override operator fun invoke(feedSource: FeedSource, selected: Boolean) {
        setFeedSourceSelected(feedSource, selected)
    }

    fun setFeedSourceSelected(feedSource: FeedSource, selected: Boolean) {
        val viewModel: CustomFeedViewModel = CustomFeedPresenter.getViewModel(presenter)

        // True adds the source and false removes it; every call takes one of the two branches.
        if (selected) {
            viewModel.addFeedSource(feedSource)
        } else {
            viewModel.removeFeedSource(feedSource)
        }
    }
}
