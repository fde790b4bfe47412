/*
 * Groups the view-history actions: recording a viewed feed item, clearing the history after the
 * user confirms, building the synthetic history section and showing one-time tooltips. State is
 * shared through settings preferences: "view_history_has_items" is set on insert and reset on
 * clear, and with the two seen flags it decides whether either tooltip appears. The home tooltip
 * also needs its own flag to be unset. A config switch picks between a local popover and
 * UserCommsManager, and an error from the latter removes both seen flags so the tooltip can be
 * tried again.
 */
package flipboard.history

import ads.UserCommsManager
import ads.findActivity
import android.content.Context
import android.view.View
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import items.FeedItemWrapper
import items.ItemAdContent
import items.ItemContainer
import items.PostItem
import items.ValidItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util2.getColorCompat

object ViewHistoryHelper {
    /**
     * Show a dialog to confirm if the user is certain they want to clear their view history data
     */
    fun confirmClearHistory(
        context: Context,
        historyDatabase: ViewHistoryDatabase,
        onClearCallback: () -> Unit
    ) {
        // This tap is reported before the dialog is built, so it is sent even when the user
        // cancels. Only the positive button sends the confirmed event below.
        UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        ).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.clear_view_history)
            set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
        }.submit()

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.clear_history_confirm_title)
            .setMessage(R.string.clear_history_confirm_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.compose_settings_clear_msg) { _, _ ->
                onClearCallback()
                // onClearCallback runs first on the caller's thread, before the database work
                // queued here, so the callback cannot count on the tables being empty yet.
                FlipboardManager.instance.runOnIo {
                    historyDatabase.clearAllTables()
                    // Resetting this flag makes shouldShowEdu false, hiding both tooltips until
                    // createAndInsertViewHistoryItem stores a new entry.
                    PreferencesStore.getSettingsPreferences().edit().putBoolean("view_history_has_items", false).apply()
                }
                // This second event differs from the first only in its type, which marks the clear
                // as confirmed.
                UsageEvent.create(
                    UsageEvent.EventAction.tap_action,
                    UsageEvent.EventCategory.general
                ).apply {
                    set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.clear_view_history_confirmed
                    )
                    set(UsageEvent.CommonEventData.nav_from, "layout_nav_bar")
                }.submit()
            }.show()
    }

    /**
     * Creates a model for storage in the history database with the given item and inserts it into the database
     */
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        // The coroutine is launched in GlobalScope, so it is not tied to any screen lifecycle.
        // When fromFeedItem returns null (an item that is not a post, wrapper or container),
        // nothing is inserted and the flag is left unchanged.
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)?.let {
                ViewHistoryDatabase.getInstance().viewHistoryDao().insertEntry(it)
                // The flag is written only after insertEntry returns, so it turns true only once
                // an insert has been made.
                PreferencesStore.getSettingsPreferences().edit()
                    .putBoolean("view_history_has_items", true).apply()
            }
        }
    }

    /**
     * Determines if the home screen tooltip for view history should be shown
     */
    private fun shouldShowHomeEdu(): Boolean = shouldShowEdu() && !PreferencesStore.getSettingsPreferences()
        .getBoolean("view_history_home_edu_seen", false)

    /**
     * Determines if the view history tooltip should be shown
     */
    private fun shouldShowEdu(): Boolean {
        // Both conditions must hold. A fresh install with no stored items gives false, and so does
        // having items after the tooltip was seen. Only items present with the tooltip not yet
        // seen gives true.
        return !PreferencesStore.getSettingsPreferences().getBoolean("view_history_edu_seen", false)
                && PreferencesStore.getSettingsPreferences().getBoolean("view_history_has_items", false)
    }

    /**
     * Shows the popover anchored to the passed view and usage events if necessary
     */
    private fun showTooltip(
        view: View,
        text: Int,
        type: UsageEvent.ItemType
    ) {
        // Save the time the tooltip was shown to release to usage events
        var tooltipShownAtTime: Long? = null
        // The context is read now, outside the posted block, and reused for the popover and its
        // color.
        val context = view.context
        // Posting defers the popover until the current UI work has run, so it is built against the
        // anchor after layout.
        view.post {
            // Dismissal marks the home flag whichever tooltip was shown, so the local history
            // tooltip also suppresses the home one.
            val onDismiss: () -> Unit = {
                markHomeEduSeen()
                // Report On-Dismiss usage
                UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    UsageEvent.EventCategory.user_comm
                ).apply {
                    set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.tooltip
                    )
                    set(UsageEvent.CommonEventData.item_type, type)
                    // The start time is set only after show(). If the popover is dismissed before
                    // that, the value stays null and time_spent is left out of the event.
                    tooltipShownAtTime?.let {
                        set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - it)
                    }
                }.submit(false)
            }
            PopoverWindow(
                context,
                view,
                PopoverWindow.Orientation.VERTICAL,
                true,
                context.getColorCompat(android.R.color.transparent),
                text,
                useHintStyle = true,
                onDismissListener = onDismiss
            ).also {
                // These two settings let a touch outside or on the popover dismiss it, which fires
                // onDismiss.
                it.isOutsideTouchable = true
                it.touchDismissEnabled = true
                it.show()
                // The start time is recorded right after show() and is read by onDismiss to
                // compute time_spent.
                tooltipShownAtTime = System.currentTimeMillis()
                // Report tooltip shown usage
                UsageEvent.create(
                    UsageEvent.EventAction.enter,
                    UsageEvent.EventCategory.user_comm
                ).apply {
                    set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.tooltip
                    )
                    set(
                        UsageEvent.CommonEventData.item_type,
                        type
                    )
                }.submit(false)
            }
        }
    }

    /**
     * shouldShowHomeEdu checks this flag together with shouldShowEdu, so setting either flag hides
     * the home tooltip.
     */
    private fun markHomeEduSeen() {
        PreferencesStore.getSettingsPreferences().edit()
            .putBoolean("view_history_home_edu_seen", true).apply()
    }

    /**
     * Setting this flag hides both tooltips, because shouldShowHomeEdu calls shouldShowEdu.
     */
    private fun markEduSeen() {
        PreferencesStore.getSettingsPreferences().edit()
            .putBoolean("view_history_edu_seen", true).apply()
    }

    /**
     * Returns the title of the section link of the given item if it has one,
     * otherwise the domain name of the item
     */
    fun getPublisherName(validItem: ValidItem<FeedItem>) =
        (validItem as? ItemAdContent)?.sectionLink?.title ?: validItem.domainName

    /**
     * Returns the text stored as the title of the passed item, or null for other item types
     */
    fun getItemTitle(validItem: ValidItem<FeedItem>) = when (validItem) {
        is PostItem -> validItem.title
        is FeedItemWrapper -> validItem.title
        is ItemContainer -> validItem.title
        else -> null
    }

    /**
     * Returns the view history section
     */
    fun getViewHistorySection(context: Context): Section {
        // The result of this call is discarded. The section is then looked up by the same id
        // string, so the two ids must stay identical and the creation must come first.
        SectionLinkHandler.createSyntheticSection(
            "flipboard/synthetic/view_history",
            null,
            context.getString(R.string.view_history_section_title),
            null
        )
        return FlipboardManager.instance.user.getSectionById("flipboard/synthetic/view_history")
    }

    /**
     * Returns true as soon as a tooltip is attempted, before any later error on the
     * UserCommsManager path, and returns false when the preference checks rule it out.
     */
    fun showHomeTooltip(anchorView: View): Boolean {
        if (shouldShowHomeEdu()) {
            val text = R.string.home_view_history_edu_text
            val itemType =
                UsageEvent.ItemType.history_profile_tab_tooltip
            // When the switch is on, the local popover is used and the home flag is set on
            // dismissal. Otherwise the flag is set only through onShown.
            if (ConfigSettingsLoader.getConfig().disableUserCommsApi) {
                showTooltip(anchorView, text, itemType)
            } else {
                UserCommsManager.showTooltip(
                    anchorView.findActivity(),
                    "history_profile_tab_tooltip",
                    anchorView,
                    onError = {
                        PreferencesStore.getSettingsPreferences().edit().also { prefs ->
                            prefs.remove("view_history_edu_seen")
                            // Both flags are removed on error. The commit goes through a single
                            // apply() on the editor returned by also.
                            prefs.remove("view_history_home_edu_seen")
                        }.apply()
                    },
                    onShown = {
                        markHomeEduSeen()
                    }
                )
            }
            return true
        }
        return false
    }

    fun showHistoryTooltip(anchorView: View) {
        // Unlike showHomeTooltip, this method gives the caller no indication of whether a tooltip
        // was attempted.
        if (shouldShowEdu()) {
            val text = R.string.profile_view_history_edu_text
            val itemType = UsageEvent.ItemType.history_tooltip
            if (ConfigSettingsLoader.getConfig().disableUserCommsApi) {
                showTooltip(anchorView, text, itemType)
                // The flag is set right after posting the popover, not when it is seen. Dismissal
                // later sets the home flag too, so after this path both flags end up set.
                markEduSeen()
            } else {
                UserCommsManager.showTooltip(
                    anchorView.findActivity(),
                    "history_tooltip",
                    anchorView,
                    onError = {
                        PreferencesStore.getSettingsPreferences().edit().also { prefs ->
                            prefs.remove("view_history_edu_seen")
                            // This error path matches the home tooltip's, removing both flags so
                            // either tooltip can appear again.
                            prefs.remove("view_history_home_edu_seen")
                        }.apply()
                    },
                    onShown = {
                        markEduSeen()
                    }
                )
            }
        }
    }
}
