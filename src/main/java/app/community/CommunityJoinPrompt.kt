/*
 * Offers two ways into joining a community section: a confirmation dialog that leads into a bottom
 * sheet on confirm, and the bottom sheet itself, which CommunityJoinButton opens directly. The
 * sheet hosts a GroupJoinView whose completion callback closes the sheet, marks the section as
 * joined and broadcasts the change on two buses. Usage events record the prompt's display and each
 * tap, tagged with the caller's navFrom.
 */
package app.community

import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.service.UserScopeSession
import flipboard.toolbox.usage.UsageEvent
import app.util2.DisplayUtils
import dialogs.DialogButtonListener
import dialogs.SimpleDialogFragment

object CommunityJoinPrompt {
    /**
     * Shows a join / maybe-later dialog built from the section title; its display is logged right
     * after show.
     */
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val joinPrompt: SimpleDialogFragment = SimpleDialogFragment().apply {
            setMessage(activity.getString(R.string.community_group_join_prompt_message, section.title))
            setPositiveButton(R.string.community_group_join_button_text)
            setNegativeButton(R.string.maybe_later)
            setListener(object : DialogButtonListener() {
                override fun onConfirm(dialog: DialogFragment) {
                    // The bottom sheet is opened from the prompt's own host activity
                    showJoinBottomSheet(this@apply.context as FlipboardActivity, section, "join_group_prompt")
                    // The tap is logged after the sheet opens. The event keeps the caller's
                    // navFrom, while the sheet itself gets join_group_prompt as its source.
                    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                    event[UsageEvent.CommonEventData.method] = "tap_join"
                    event[UsageEvent.CommonEventData.type] = "join_group_prompt"
                    event[UsageEvent.CommonEventData.section_id] = section.sectionId
                    event[UsageEvent.CommonEventData.nav_from] = navFrom
                    event.submit()
                }

                // Maybe later only logs the tap; membership and the UI are left as they are.
                override fun onNegative(dialog: DialogFragment) {
                    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                    event[UsageEvent.CommonEventData.method] = "tap_maybe_later"
                    event[UsageEvent.CommonEventData.type] = "join_group_prompt"
                    event[UsageEvent.CommonEventData.section_id] = section.sectionId
                    event[UsageEvent.CommonEventData.nav_from] = navFrom
                    event.submit()
                }
            })
        }
        joinPrompt.show(activity, "join_group_prompt")
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "join_group_prompt")
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Called from the prompt's confirm and from CommunityJoinButton; navFrom is passed through to
     * GroupJoinView unchanged.
     */
    fun showJoinBottomSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setContentView(
            GroupJoinView(activity, section, navFrom) {
                bottomSheetDialog.dismiss()
                // This must be set before MembershipChanged is posted. CommunityJoinButton's
                // listener rereads section.meta.member rather than anything in the event, so
                // swapping these lines would show the old state.
                section.meta.member = true
                Section.eventBus.post(Section.FlipStatus.MembershipChanged(section))
                // The scope session goes to SocialService.scopeEvents, whereas
                // CommunityJoinButton's leave path posts to SocialService.eventBus.
                SocialService.scopeEvents.post(UserScopeSession(FlipboardManager.instance.currentUser))
            }.getView())
        // Setting the peek height to the screen height makes the sheet show up to a full screen of
        // content on opening, not a partial peek.
        bottomSheetDialog.behavior.peekHeight = DisplayUtils.screenHeight()
        bottomSheetDialog.show()
    }
}
