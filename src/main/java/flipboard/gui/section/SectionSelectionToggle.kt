/*
 * Callback that adds its section to the shared selected set on true and removes it on false; the
 * set ignores duplicate adds and removals of missing sections.
 */
package flipboard.gui.section

import flipboard.service.Section

class SectionSelectionToggle(
    private val selectedSections: MutableSet<Section>,
    private val section: Section,
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        setSectionSelected(selected)
    }

    private fun setSectionSelected(selected: Boolean) {
        when {
            selected -> selectedSections.add(section)
            else -> selectedSections.remove(section)
        }
    }
}
