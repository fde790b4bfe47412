/*
 * Connects RecommendedFollowActivity to the branch provider for the recommended item and records
 * usage analytics. Enter and exit events are built the same way: category branch_firstlaunch, type
 * recommended_follow and nav_from "firstlaunch". Each is submitted immediately. The activity calls
 * logEnterEvent once after binding, and logExitEvent once per button press.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import branch.BranchProvider
import flipboard.toolbox.usage.UsageEvent
import embedded.EmbeddedItem

class RecommendedFollowViewModel internal constructor(private val branchProvider: BranchProvider): ViewModel() {
    /**
     * Returns null when the provider has no properties, and the activity treats null as a failure.
     */
    fun fetchBranchProperties(context: Context): EmbeddedItem? {
        return branchProvider.getBranchProperties(context)
    }

    fun logEnterEvent() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.branch_firstlaunch)
        usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        usageEvent[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        usageEvent.submit()
    }

    fun logExitEvent(success: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.branch_firstlaunch)
        usageEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        // Stored as 1 or 0: follow passes true and skip passes false.
        usageEvent[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        usageEvent[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        usageEvent.submit()
    }
}
