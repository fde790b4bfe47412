/*
 * Suspend block run with a coroutine scope; it ignores the scope and asks the presenter's view
 * model to refresh the feed.
 */
package com.flipboard.customFeed

import kotlinx.coroutines.CoroutineScope

class ContentViewRefreshCoroutine(private val presenter: CustomFeedPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        CustomFeedPresenter.getViewModel(presenter).refreshFeed()
    }
}
