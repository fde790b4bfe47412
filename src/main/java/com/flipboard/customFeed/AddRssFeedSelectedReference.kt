/*
 * Wraps a CustomFeedViewModel as a one-string callback, so each call passes the RSS feed URL
 * straight to onAddRssFeedSelected.
 */
package com.flipboard.customFeed

class AddRssFeedSelectedReference(private val viewModel: CustomFeedViewModel) : (String) -> Unit {
    override fun invoke(rssFeedUrl: String) {
        onAddRssFeedSelected(rssFeedUrl)
    }

    fun onAddRssFeedSelected(rssFeedUrl: String) {
        viewModel.onAddRssFeedSelected(rssFeedUrl)
    }
}
