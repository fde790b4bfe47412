/*
 * Builds one analytics event and sends it on: the constructor stamps the time, set fills an
 * ordered data map, and submit hands the event to UsageManager, which queues it and empties the
 * queue when it is full or told to send now. The nested enums are fixed value sets: the action,
 * the category and the data keys, plus values that may be stored in the data. create is the same
 * as the constructor, for callers in Java.
 */
package flipboard.toolbox.usage

/**
 * One analytics event: what was done (action), where (category), and the data fields set on it.
 * submit() hands it to UsageManager.
 */
class UsageEvent(val eventAction: EventAction, val eventCategory: EventCategory) {

    /**
     * Taken when the event is built, not when it is submitted, so a late submit keeps the earlier
     * time.
     */
    val time: Long = System.currentTimeMillis()
    /**
     * Keeps the fields in the order they were first set, so toString lists them that way; setting
     * a key again replaces its value in place.
     */
    val data: MutableMap<CommonEventData, Any?> = LinkedHashMap()

    /**
     * A null value removes the field. Returns this so calls can be chained.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // Null removes rather than stores: set(type, "x") then set(type, null) leaves data empty,
        // so a chain can pass values that may be missing.
        if (value == null) data.remove(key) else data[key] = value
        return this
    }

    /**
     * sendNow asks UsageManager to upload its queue right away instead of with the next batch.
     */
    @JvmOverloads
    fun submit(sendNow: Boolean = false) {
        // Without sendNow the event waits in UsageManager's queue; the event that brings it to 20
        // sends all 20 at once.
        UsageManager.submit(this, sendNow)
    }

    /**
     * Category item, action share and data {method=x} print as "UsageEvent(item:share
     * {method=x})".
     */
    override fun toString(): String = "UsageEvent(${eventCategory.name}:${eventAction.name} $data)"

    enum class EventAction {
        accept_contributor_invite, activated, associate_board, click, comment, create,
        create_invite_link, disable_notifications, display, display_error, display_item, display_page,
        edit, edit_home, enable_notifications, enter, enter_bar, error, exit, favorite, flip, follow,
        item_load, join_group, leave_group, like, mute, open_flipboard, open_helpshift_chat,
        pagebox_display, playback, receive_contributor_invite, remove_flipboard_icon, report,
        save_image, share, share_image_data, show_hidden_comment, show_less, social_card_view,
        subscribe, swipe, system_notification, tap_action, tap_adds, tap_create, tap_edit,
        tap_fast_section_switcher, tap_followers, tap_item_overflow, tap_likes, tap_magazines,
        tap_report, tap_save, tap_show_less, tap_storyboards, tap_view_on_web, toggle_off, toggle_on,
        unfavorite, unlike, unsubscribe, use_preloaded_data, viewed, vote_comment,
        receive, interact, navigate
    }

    enum class EventCategory {
        alert, app, branch_firstlaunch, firstlaunch, general, item, magazine, partner, profile,
        push_message, search, section, social, toc, user_comm
    }

    /**
     * The keys of data; each key holds at most one value.
     */
    enum class CommonEventData {
        accept, ad_id, ad_type, app_id, display_style, duration, error, flip_count, item_id,
        item_partner_id, item_type, load_time, magazine_category, magazine_id, magazine_name,
        magazine_settings, magazine_type, method, nav_from, num_items, number_items, page_num,
        partner_id, promoted, refer_url, referring_section_id, section_id, success, tap_count,
        target_id, time_spent, type, url, view_count,
        search_term, item_why, top_result_offered, top_result_selected,
        tracker_token, ad_campaign, ad_group, reasons
    }

    enum class EventDataType {
        add_to_home, branch_deep_link, category_selector, change_cover, clear_view_history,
        clear_view_history_confirmed, connect, create_account, delete, direct_response,
        dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide,
        edit_privacy, edit_sources, edit_title_description, empty_token, home_tab, ngl_opt_in_settings,
        notification_clear, notification_content, notification_recent, notification_settings,
        notification_social, paywall_indicator, pin_widget_to_home, private_mag, public_mag,
        recommended_follow, remove_from_home, report_ad, reset_data_and_settings, tooltip
    }

    enum class MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, home_carousel, magazine_view, new_user,
        overflow_menu, personalize, unknown
    }

    enum class TargetId {
        accept, briefing, email, flipboard, play_store
    }

    enum class PrerollReason {
        dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap,
        incompatible_app_version, pre_roll_fetch_in_progress, show_ad
    }

    enum class PlaybackStartMethodData {
        auto_next_countdown, auto_next_manual, manual_next, manual_previous
    }

    enum class ItemType {
        history_profile_tab_tooltip, history_tooltip, like_feedback_snackbar
    }

    enum class DisplayStyle {
        snackbar
    }

    enum class EventDataMethod {
        with_caption, without_caption
    }

    enum class Filter {
        search_history
    }

    companion object {
        /**
         * Lets Java code call UsageEvent.create(action, category) without going through Companion.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action, category)
    }
}
