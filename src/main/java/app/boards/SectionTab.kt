/*
 * Section tabs, each with a position index, a metric key and the usage action logged on tap.
 */
package app.boards

import flipboard.toolbox.usage.UsageEvent

enum class SectionTab(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards);
}
