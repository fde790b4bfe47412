/*
 * Names the stages of the custom feed setup flow.
 */
package app.customfeed.ui

enum class FeedSetupStep {
    Landing,
    ReviewSources,
    AddSources,
    ReviewFilters,
    AddFilters
}
