package flipboard.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

/**
 * Receiver for the callback from the OS when the widget is pinned to the home screen.
 */
class FlipboardWidgetPinBroadcastReceiver : BroadcastReceiver() {
    /**
     * The intent is never read. Getting this callback counts as a successful pin, so success is
     * always recorded as 1.
     */
    override fun onReceive(context: Context, intent: Intent) {

        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
            set(UsageEvent.CommonEventData.success, 1)
        }
        event.submit()
    }
}
