package app.boards

import flipboard.toolbox.usage.UsageEvent

/** The pages of the profile's content flipper: the child [index], the metric that selects it and the usage event of a switch to it. */
enum class ProfileContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
