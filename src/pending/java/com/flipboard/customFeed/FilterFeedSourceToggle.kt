/*
 * Three-argument callback that toggles a feed source under one filter type. invoke delegates to
 * setFilterFeedSourceSelected, which fetches the presenter's view model on each call and then adds
 * or removes the source.
 */
package com.flipboard.customFeed

class FilterFeedSourceToggle(private val presenter: CustomFeedPresenter) :
    (FilterType, FeedSource, Boolean) -> Unit {
    override operator fun invoke(filterType: FilterType, feedSource: FeedSource, selected: Boolean) {
        setFilterFeedSourceSelected(filterType, feedSource, selected)
    }

    fun setFilterFeedSourceSelected(
        filterType: FilterType,
        feedSource: FeedSource,
        selected: Boolean
    ) {
        val viewModel: CustomFeedViewModel = CustomFeedPresenter.getViewModel(presenter)

        // The same filterType goes with the source into both the add and the remove call.
        if (selected) {
            viewModel.addFilterFeedSource(filterType, feedSource)
        } else {
            viewModel.removeFilterFeedSource(filterType, feedSource)
        }
    }
}
