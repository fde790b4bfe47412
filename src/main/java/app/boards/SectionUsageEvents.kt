/*
 * Opens a section's member list in the activity's bottom sheet and logs the tap, and opens a
 * section's own feed. While the sheet is shown, touch on the activity is disabled. It is restored
 * through onSheetStateChanged when the sheet is dismissed. Showing the member list submits two
 * usage events: a fast-section-switcher tap and a view_all_members click.
 */
package app.boards

import com.flipboard.bottomsheet.BottomSheetLayout
import app.community.GroupContributorsView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

private fun submitFastSectionSwitcherTap(section: Section) {
    UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
}

fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheetLayout = flipboardActivity.bottomSheetLayout
    // Peek the sheet at two thirds of the layout height
    bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2f / 3f)
    val fragment = GroupContributorsView(flipboardActivity, section)
    bottomSheetLayout.showWithSheetView(fragment.view)
    // A new dismiss listener is added on each call. On dismissal it restores the activity's touch
    // state.
    bottomSheetLayout.addOnSheetDismissedListener { sheet -> onSheetStateChanged(flipboardActivity, sheet) }
    // Touch stays disabled until the dismiss listener above restores it.
    flipboardActivity.setTouchEnabledState(false, false)

    // usage events
    submitFastSectionSwitcherTap(section)
    // The second event records a general click with method view_all_members, plus the section's
    // type, id and nav_from.
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    usageEvent.set(UsageEvent.CommonEventData.method, "view_all_members")
    usageEvent.set(UsageEvent.CommonEventData.type, section.sectionType)
    usageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
    usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
    usageEvent.submit()
}

/**
 * Restores touch whichever sheet was dismissed. The sheet argument is not read.
 */
private fun onSheetStateChanged(flipboardActivity: FlipboardActivity, sheet: BottomSheetLayout) {
    flipboardActivity.restoreTouchState()
}

object SectionUsageEvents {
    /** Opens the section's own feed (its layout) from [navFrom]. */
    fun openLayout(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
        // Builds a link handler from the section and opens it in this activity.
        flipboard.gui.section.SectionLinkHandler.fromSection(section).open(flipboardActivity, navFrom)
    }
}
