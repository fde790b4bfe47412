/*
 * Lists the values LandingPageUiState uses to track its expandable section.
 */
package app.customfeed.ui

enum class ExpandableSection {
    Default,
    EditTitle,
    Sources,
    Filters,
}
