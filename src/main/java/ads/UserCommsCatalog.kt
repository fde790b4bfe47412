/*
 * Builds the fixed set of user communication items, keyed by id: a slide-up dialog, several
 * tooltips, a full-screen multi-page walkthrough and a snackbar. It also maps the walkthrough id
 * to the drawables shown with its pages. Every string is resolved from the given Context when
 * buildUserComms runs, so each call returns a new map in that context's locale. Some items link to
 * others, because a SEQUENCE action names the key of the next item. This forms one chain that
 * starts at adding a magazine to home and runs through three follow-up prompts.
 */
package ads

import android.content.Context
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * Holds no state; both functions compute their result on each call.
 */
object UserCommsCatalog {
    /**
     * Each key equals its item's id, and each SEQUENCE action's value is another key here. The
     * chain runs add_magazine_to_home, then topic_added_to_home_check_it_out, then
     * topic_added_to_home_tip, then topic_added_personalize_tip, which has no action and ends it.
     * Renaming one of these ids means changing both its key and the action that points to it.
     * Display type follows item type: DIALOG uses SLIDE_UP_SHEET, TOOLTIP uses HINT, EDU uses
     * FULL_SCREEN and DIRECT_RESPONSE uses SNACKBAR, shown for durationMillis 5000. mapOf keeps
     * insertion order when iterated.
     */
    fun buildUserComms(context: Context) = mapOf(
            "add_magazine_to_home" to UserCommsItem(
                    id = "add_magazine_to_home",
                    type = UserCommsType.DIALOG,
                    title = context.getString(R.string.add_to_home_alert_title_format),
                    body = context.getString(R.string.add_to_home_alert_message),
                    displayType = UserCommsDisplayType.SLIDE_UP_SHEET,
                    primaryCTA = context.getString(R.string.action_sheet_add_to_home),
                    secondaryCTA = context.getString(R.string.not_now_button),
                    primaryActions = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_check_it_out"),
                    eduPages = null,
            ),
            "follow_tab_tip_id" to UserCommsItem(
                    id = "follow_tab_tip_id",
                    type = UserCommsType.TOOLTIP,
                    title = context.getString(R.string.edu_follow_tab_tip),
                    body = null,
                    displayType = UserCommsDisplayType.HINT,
                    primaryCTA = null,
                    secondaryCTA = null,
                    primaryActions = null,
                    eduPages = null,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "launch_group_magazines" to UserCommsItem(
                    id = "launch_group_magazines",
                    type = UserCommsType.EDU,
                    title = null,
                    body = null,
                    primaryCTA = context.getString(R.string.get_started_button),
                    secondaryCTA = null,
                    primaryActions = null,
                    displayType = UserCommsDisplayType.FULL_SCREEN,
                    eduPages = listOf(
                            UserCommsPage(
                                    id = "launch_group_magazines",
                                    title = context.getString(R.string.edu_group_magazine_create_title),
                                    null,
                                    subtitle = context.getString(R.string.edu_group_magazine_create_subtitle),
                                    null,
                                    null,
                            ),
                            UserCommsPage(
                                    id = "launch_group_magazines",
                                    title = context.getString(R.string.edu_group_magazine_invite_title),
                                    null,
                                    subtitle = context.getString(R.string.edu_group_magazine_invite_subtitle),
                                    null,
                                    null,
                            ),
                            UserCommsPage(
                                    id = "launch_group_magazines",
                                    title = context.getString(R.string.edu_group_magazine_flip_title),
                                    null,
                                    subtitle = context.getString(R.string.edu_group_magazine_flip_subtitle),
                                    null,
                                    null,
                            ),
                    ),
            ),
            "personalize_for_you" to UserCommsItem(
                    id = "personalize_for_you",
                    type = UserCommsType.TOOLTIP,
                    title = context.getString(R.string.edu_personalize_for_you),
                    body = null,
                    displayType = UserCommsDisplayType.HINT,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
                    primaryCTA = context.getString(R.string.hint_dismiss),
                    secondaryCTA = context.getString(R.string.hint_dismiss),
                    primaryActions = UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
                    eduPages = null,
            ),
            "search_more_topics_tooltip" to UserCommsItem(
                    id = "search_more_topics_tooltip",
                    type = UserCommsType.TOOLTIP,
                    title = context.getString(R.string.hint_search_more_topics),
                    body = null,
                    displayType = UserCommsDisplayType.HINT,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
                    primaryCTA = null,
                    secondaryCTA = context.getString(R.string.hint_dismiss),
                    primaryActions = null,
                    eduPages = null,
            ),
            "topic_added_to_home_check_it_out" to UserCommsItem(
                    id = "topic_added_to_home_check_it_out",
                    type = UserCommsType.DIRECT_RESPONSE,
                    title = context.getString(R.string.edu_topic_added_home_check_it_out_title),
                    body = null,
                    displayType = UserCommsDisplayType.SNACKBAR,
                    primaryCTA = context.getString(R.string.edu_topic_added_home_check_it_out_action_button),
                    secondaryCTA = null,
                    primaryActions = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_tip"),
                    eduPages = null,
                    durationMillis = 5000,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_to_home_tip" to UserCommsItem(
                    id = "topic_added_to_home_tip",
                    type = UserCommsType.TOOLTIP,
                    title = context.getString(R.string.edu_topic_added_topic_home_tip_title),
                    body = null,
                    displayType = UserCommsDisplayType.HINT,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
                    primaryCTA = context.getString(R.string.hint_dismiss),
                    primaryActions = UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_personalize_tip"),
                    secondaryCTA = context.getString(R.string.hint_dismiss),
                    eduPages = null,
            ),
            "topic_added_personalize_tip" to UserCommsItem(
                    id = "topic_added_personalize_tip",
                    type = UserCommsType.TOOLTIP,
                    title = context.getString(R.string.edu_personalize_topic_tip_title),
                    body = null,
                    displayType = UserCommsDisplayType.HINT,
                    tooltipOrientation = PopoverWindow.Orientation.VERTICAL,
                    primaryCTA = null,
                    secondaryCTA = context.getString(R.string.hint_dismiss),
                    primaryActions = null,
                    eduPages = null,
            ),
    )

    /**
     * Returns the drawables for the launch_group_magazines walkthrough, three in the same create,
     * invite, flip order as its three eduPages. Those pages all reuse the item's id, pass null for
     * their unnamed positional arguments, and differ only in title and subtitle. When pages are
     * added, removed or reordered, keep this list the same length and order.
     */
    fun getGroupMagazineImages(userCommId: String): List<Int> {
        // Any other id, including every other catalog item, gets an empty list rather than null,
        // so callers can iterate without a check.
        return when (userCommId) {
            "launch_group_magazines" -> listOf(
                    R.drawable.edu_group_magazine_page_one,
                    R.drawable.edu_group_magazine_page_two,
                    R.drawable.edu_group_magazine_page_three,
            )
            else -> emptyList()
        }
    }
}
