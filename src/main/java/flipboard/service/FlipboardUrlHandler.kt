package flipboard.service

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import flipboard.gui.section.SectionLinkHandler
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the app's own links ("flipboard://showSection/<section id>") in the app. As an activity it
 * is what a tapped notification starts: it reports the tap, opens the notification's link, or the
 * app when there is none it can open, and finishes.
 */
class FlipboardUrlHandler : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val uri = intent.data
        val event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
        event.set(UsageEvent.CommonEventData.method, "clicked")
        event.set(UsageEvent.CommonEventData.url, uri?.toString())
        intent.getBundleExtra(EXTRA_NOTIFICATION_USAGE)?.let { usage ->
            // How long the notification was shown, when it recorded its elapsedRealtime.
            event.set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - usage.getLong("dateDisplayed"))
            event.set(UsageEvent.CommonEventData.type, usage.getString("usage_event_type"))
        }
        event.submit()
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
        }
        if (uri == null || !handleUrl(this, uri, "push_notification", intent)) {
            packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        }
        finish()
    }

    companion object {
        const val EXTRA_NOTIFICATION_USAGE = "extra_notification_usage"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"

        /**
         * Opens [uri] when it is one of the app's own links and says whether it did. [intent] is
         * the intent that brought the link, if any.
         */
        @JvmStatic
        fun handleUrl(context: Context, uri: Uri, navFrom: String, intent: Intent?): Boolean {
            if (uri.scheme != "flipboard") return false
            return when (uri.host) {
                "showSection" -> {
                    // The section id is the rest of the path: one encoded segment, or the id as written (its own %2F kept).
                    val sectionId = uri.encodedPath?.removePrefix("/")?.let { if ('/' in it) it else Uri.decode(it) }
                    if (sectionId.isNullOrEmpty()) return false
                    SectionLinkHandler(sectionId, null, null, null, null).open(context, navFrom) {
                        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    true
                }
                else -> false
            }
        }

        @JvmStatic
        fun handle(context: Context, uri: Uri, navFrom: String, intent: Intent?): Boolean = handleUrl(context, uri, navFrom, intent)
    }
}
