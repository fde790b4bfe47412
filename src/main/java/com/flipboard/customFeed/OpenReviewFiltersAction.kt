/*
 * Navigates to the ReviewFilters setup step every time it is invoked, with no condition.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FeedSetupStep

internal class OpenReviewFiltersAction(private val onNavigate:(FeedSetupStep)->Unit) :Function0<Unit> {
    override fun invoke() {
       onNavigate(FeedSetupStep.ReviewFilters)
    }
}
