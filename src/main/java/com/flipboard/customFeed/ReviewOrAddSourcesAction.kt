/*
 * Picks the next setup step from the state object given at construction: ReviewSources when it has
 * sources, AddSources otherwise.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FeedSetupStep
import app.customfeed.ui.LandingPageUiState

internal class ReviewOrAddSourcesAction(
    private val state: LandingPageUiState,
    private val onNavigate: (FeedSetupStep) -> Unit,
) :Function0<Unit> {
    override fun invoke() {
        if (state.hasSources) {
            onNavigate(FeedSetupStep.ReviewSources)
        } else {
            onNavigate(FeedSetupStep.AddSources)
        }
    }

}
