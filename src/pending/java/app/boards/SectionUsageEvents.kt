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

/**
 * Topics are recorded only when a list is passed. Their remote ids are joined with commas, so ids
 * "a" and "b" give "a,b", and an empty list gives an empty target_id.
 */
fun trackEditTapped(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
    val usageEvent = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
    usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
    topics?.let {
        usageEvent.set(UsageEvent.CommonEventData.target_id, topics.joinToString(",") { it.remoteid })
    }
    usageEvent.submit()
}

/**
 * Shows the members sheet and logs two events: a fast section switcher tap and a
 * "view_all_members" click.
 */
fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheetLayout = flipboardActivity.bottomSheetLayout
    // Peek the sheet at two thirds of the layout height
    bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2f / 3f)
    val fragment = GroupContributorsView(flipboardActivity, section)
    bottomSheetLayout.showWithSheetView(fragment.view)
    // Touch stays disabled until the sheet is dismissed; this listener is what turns it back on.
    bottomSheetLayout.addOnSheetDismissedListener { sheet -> onSheetStateChanged(flipboardActivity, sheet) }
    flipboardActivity.setTouchEnabledState(false, false)

    // usage events
    submitFastSectionSwitcherTap(section)
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    usageEvent.set(UsageEvent.CommonEventData.method, "view_all_members")
    usageEvent.set(UsageEvent.CommonEventData.type, section.getSectionType())
    usageEvent.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
    usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
    usageEvent.submit()
}

/**
 * Undoes the setTouchEnabledState(false, false) made when the sheet was shown.
 */
private fun onSheetStateChanged(flipboardActivity: FlipboardActivity, sheet: BottomSheetLayout) {
    flipboardActivity.restoreTouchState()
}
