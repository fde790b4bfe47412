/*
 * Holds landing page flags, all false by default, plus the expanded section; hasTitleAndSources is
 * true only when both the title and the sources are present.
 */
package app.customfeed.ui

data class LandingPageUiState(
    val titleComplete: Boolean = false,
    val hasSources: Boolean = false,
    val showLoading: Boolean = false,
    val feedFinished: Boolean = false,
    val expandableSectionState: ExpandableSection = ExpandableSection.Default
) {
    val hasTitleAndSources get() = titleComplete && hasSources
}
