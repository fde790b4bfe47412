/*
 * Suspend block that reads the landing page UI state through ContentViewState.readRouteState and
 * finishes the presenter's activity only when feedFinished is set; otherwise it does nothing.
 */
package com.flipboard.customFeed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class FinishIfRequestedCoroutine(
    private val presenter: CustomFeedPresenter,
    private val uiState: State<LandingPageUiState>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (ContentViewState.readRouteState(uiState).feedFinished) {
            CustomFeedPresenter.getActivity(presenter).finish()
        }
    }
}
