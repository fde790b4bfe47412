package tracking

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events for the ways the app is entered from outside it, such as a home screen widget.
 */
object LaunchTracker {

    /**
     * Reports an app entry from a widget: the widget's size and the part of it that was tapped
     * come from the intent's extras. [navFrom] defaults to the intent's "launch_from".
     */
    @JvmStatic
    fun trackWidgetLaunch(intent: Intent, navFrom: String?, sectionId: String?, partnerId: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom ?: intent.getStringExtra("launch_from"))
            set(UsageEvent.CommonEventData.type, intent.extras?.get(FlipboardActivity.EXTRA_WIDGET_SIZE)?.toString())
            set(UsageEvent.CommonEventData.target_id, intent.getStringExtra(FlipboardActivity.EXTRA_CLICK_TARGET))
            set(UsageEvent.CommonEventData.section_id, sectionId)
            set(UsageEvent.CommonEventData.partner_id, partnerId)
        }.submit()
    }

    @JvmStatic
    fun trackLaunch(intent: Intent, navFrom: String?, sectionId: String?, partnerId: String?) =
        trackWidgetLaunch(intent, navFrom, sectionId, partnerId)
}
