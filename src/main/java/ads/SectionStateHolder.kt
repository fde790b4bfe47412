package ads

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * All maps are keyed by Section instances.
 */
interface SectionStateHolder {
    val sectionStates: MutableMap<Section, SectionViewUsageTracker>
    /** The trackers of the sections' visits, as the feed lists name them. */
    val usageSessions: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionStates
    /** Where each section's feed list stood: the id of the last item seen, kept across a rotation. */
    val savedPositions: MutableMap<Section, String?>
    /** Whether a section's preselected first item was opened already (once per screen). */
    var preselectedItemOpened: Boolean
    val sectionTitles: Map<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val isReady: Boolean
    val title: String
    fun setCollapsed(collapsed: Boolean)
}
