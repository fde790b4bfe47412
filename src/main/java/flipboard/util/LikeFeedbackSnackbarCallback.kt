/*
 * When the like-feedback snackbar is dismissed, submits an exit usage event that records how long
 * the snackbar was on screen.
 */
package flipboard.util

import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref

/**
 * measured is a shared mutable flag, and setting it to true before dismissal adds an accept target
 * to the event.
 */
class LikeFeedbackSnackbarCallback(
    private val startTime: Long,
    private val measured: Ref.BooleanRef
) : Snackbar.Callback() {
    override fun onDismissed(snackbar: Snackbar, event: Int) {
        super.onDismissed(snackbar, event)
        // time_spent is the gap in milliseconds: a start at 1000 and a dismissal at 4500 give
        // 3500.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
            set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
            set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
            if (measured.element) {
                set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
            }
        }.submit()
    }
}
