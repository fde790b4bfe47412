/*
 * Forwards a chosen feed source, together with the Context captured at construction, to the view
 * model's onFeedSourceSelected.
 */
package com.flipboard.customFeed

import android.content.Context

internal class FeedSourceSelected(
    private val presenter: CustomFeedPresenter,
    private val context: Context
) : (FeedSource) -> Unit {

    override fun invoke(feedSource: FeedSource) {
        presenter.viewModel.onFeedSourceSelected(
            context,
            feedSource
        )
    }
}
