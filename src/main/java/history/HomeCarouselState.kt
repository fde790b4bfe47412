/*
 * Holds the home carousel's section state as a SectionStateHolder view model: usage trackers,
 * flags, titles and saved positions live in in-memory maps, and readiness comes from a single flag
 * set through setCollapsed.
 */
package history

import ads.SectionStateHolder
import flipboard.activities.ActivityViewModel
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

class HomeCarouselState : ActivityViewModel(), SectionStateHolder {

    private var loaded = false
    private val carouselStates: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
    private val carouselKey = "home_carousel"

    override val title: String get() = carouselKey

    override fun setCollapsed(isCollapsed: Boolean) {
        // Readiness follows the argument, so collapsing marks the carousel ready and expanding
        // marks it not ready.
        loaded = isCollapsed
    }

    override val isReady: Boolean get() = loaded

    override val sectionStates: MutableMap<Section, SectionViewUsageTracker> get() = carouselStates

    override var sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
    override var sectionTitles: Map<Section, String> = mutableMapOf()
    override val savedPositions: MutableMap<Section, String?> = mutableMapOf()
    override var preselectedItemOpened = false

}
