/*
 * Defines a feed host that can jump back to the top of its section's feed and then offer the user
 * a way back to where they were. Implementers supply the state queries and scroll actions. The
 * default showUndoScrollToTopSnackbar relies only on restoreScrollPosition. It first checks a
 * threshold from the remote config, then either builds its own snackbar, which logs enter and exit
 * usage events, or hands the offer to UserCommsManager.
 */
package app.boards

import ads.UserCommsManager
import ads.findActivity
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Interface which defines behavior for feed hosts which support returning users to the top of the feed for
 * the section and offering to restore the previous scroll position.
 */
internal interface FeedScrollHost {
    fun getSavedInstanceState(): Bundle?
    fun isAtTop(): Boolean
    fun isScrollable(): Boolean
    fun getSection(): Section?
    fun restoreScrollPosition(offset: Int)
    /**
     * Animation is on unless the caller passes false.
     */
    fun returnToTopOfFeed(animate: Boolean = true)
    fun getFeedItems(): List<FeedItem>?
    fun setLoadingState(showSubsequentPageLoadingIndicator: Boolean, moreItemsLeftToLoad: Boolean)
    fun refreshFeed()
    fun onCreate(savedInstanceState: Bundle?)
    fun onDestroy()

    /**
     * Nothing is offered unless previousFocusIndex reaches the config threshold. For example, with
     * a threshold of 5, index 3 returns null and shows nothing. A Snackbar is returned only on the
     * local path. When UserCommsManager shows the offer, the result is also null.
     */
    fun showUndoScrollToTopSnackbar(rootView: View, previousFocusIndex: Int): Snackbar? {
        if (previousFocusIndex >= ConfigSettingsLoader.getConfig().undoScrollToTopThreshold) {
            return if (ConfigSettingsLoader.getConfig().disableUserCommsApi) {
                // Both the Continue action and the dismiss callback capture this flag. The action
                // sets it before calling dismiss, so the exit event sees the tap.
                var undoButtonClicked = false
                // Start time for the time_spent value of the exit event, counted from just before
                // the snackbar is made.
                val startStopwatchTime = System.currentTimeMillis()
                val snackbar = Snackbar.make(
                        rootView,
                        R.string.undo_scroll_to_top_toast_message,
                        3500
                ).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(snackbar: Snackbar, event: Int) {
                        super.onDismissed(snackbar, event)
                        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                        usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                        // target_id is set to accept only when the dismissal came from the
                        // Continue tap. Timeouts and swipes leave it unset.
                        if (undoButtonClicked) {
                            usageEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                        }
                        usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startStopwatchTime)
                        usageEvent.submit()
                    }
                })
                snackbar.setAction(R.string.continue_button) {
                    undoButtonClicked = true
                    // The scroll is restored first. The dismiss call that follows then triggers
                    // onDismissed, which submits the exit event.
                    restoreScrollPosition(previousFocusIndex)
                    snackbar.dismiss()
                }
                snackbar.show()
                // The enter event is submitted right after show, so every shown snackbar has both
                // an enter and an exit event.
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                usageEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                usageEvent.submit()
                snackbar
            } else {
                // The manager shows the same offer. Its action callback ignores both arguments and
                // only restores the scroll position.
                UserCommsManager.showUserComm(rootView.findActivity(), "continue_where_you_left_off_snackbar", actionCallback = { _, _ ->
                    restoreScrollPosition(previousFocusIndex)
                })
                null
            }
        }
        return null
    }
}
