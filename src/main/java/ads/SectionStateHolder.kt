package ads

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * All maps are keyed by Section instances.
 */
interface SectionStateHolder {
    val sectionStates: Map<Section, SectionViewUsageTracker>
    val sectionTitles: Map<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val isReady: Boolean
    val title: String
    fun setCollapsed(collapsed: Boolean)
}
