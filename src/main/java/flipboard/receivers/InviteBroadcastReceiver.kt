/*
 * Logs a create_invite_link usage event each time this receiver fires on a new enough device, and
 * records the package name of the app picked from the share sheet as the target id when the intent
 * carries it.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The chosen component extra is only delivered above API 21
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val chosenComponent = intent?.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            val usageEvent: UsageEvent = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            // A null intent or a missing extra still submits the event, just without a target id.
            if (chosenComponent != null) {
                usageEvent.set(UsageEvent.CommonEventData.target_id, chosenComponent.packageName)
            }
            usageEvent.submit()
        }
    }

    companion object
}
