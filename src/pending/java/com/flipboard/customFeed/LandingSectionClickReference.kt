/*
 * Function value that passes a clicked LandingPageExpandableSections value unchanged, via
 * onLandingPageExpandableSectionClick2, to the view model's onLandingPageExpandableSectionClick.
 */
package com.flipboard.customFeed

class LandingSectionClickReference(private val viewModel: CustomFeedViewModel) :
    (LandingPageExpandableSections) -> Unit {
    override fun invoke(p0: LandingPageExpandableSections) {
        onLandingPageExpandableSectionClick2(p0)
    }

    fun onLandingPageExpandableSectionClick2(p0: LandingPageExpandableSections) {
        viewModel.onLandingPageExpandableSectionClick(p0)
    }
}
