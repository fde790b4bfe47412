/*
 * Routes an incoming link by its path and then closes itself without showing a screen of its own.
 * The feed and customization paths open screens directly, and a briefing topic path is looked up
 * in a per-locale section map. Any other link, including one with no data, goes through
 * push-notification handling. That handling logs a usage event and either lets the general URL
 * handler take the URI or rebuilds the item from the intent's JSON extra.
 */
package flipboard.boxer.gcm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import app.welnetix.WelnetixCardFactory
import app.briefing.BriefingSections
import briefing.BriefingCategories
import com.flipboard.data.models.ValidSectionLink
import app.json.JsonHelper
import ads.CrashReporter
import ads.IntentFactory
import flipboard.boxer.welnetix.WelnetixCustomizeActivity
import flipboard.boxer.gui.LaunchActivity
import flipboard.boxer.model.BoxerItem
import flipboard.boxer.model.util.BriefingConversionHelper
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.toolbox.usage.UsageEvent

// Open URLs in the app
class BoxerUrlHandler : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val uri = intent.data
        val path = uri?.path
        when {
            path == "/feed" -> openFeed("welnetix_flipboard_logo")
            path == "/showWelnetixCustomization" -> openWelnetixCustomization()
            // For a path such as /briefing/topic/sports, the last segment, sports, becomes the
            // topic ID.
            path != null && path.startsWith("/briefing/topic") -> openBriefingTopic(uri?.lastPathSegment, "welnetix_view_more")
            else -> handlePushIntent(intent)
        }
        // Runs after every branch, so this activity never stays visible and whatever screen was
        // started is left on top.
        finish()
    }

    private fun handlePushIntent(intent: Intent) {
        val event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
        val methodString: String = "clicked"
        event.set(UsageEvent.CommonEventData.method, methodString)
        event.set(UsageEvent.CommonEventData.url, intent.getStringExtra("actionURL"))

        val uri = intent.data
        val usageExtra = intent.getBundleExtra("extra_notification_usage")
        if (usageExtra != null) {
            // The display stamp is subtracted from elapsedRealtime, so it must come from that same
            // clock: shown at 10000 and tapped at 14500, it is logged as 4500 ms.
            val displayTimeMillis = usageExtra.getLong("dateDisplayed")
            val elapsedTimeMillis = SystemClock.elapsedRealtime()
            val displayDurationMillis = elapsedTimeMillis - displayTimeMillis
            event.set(UsageEvent.CommonEventData.time_spent, displayDurationMillis)
            val type = usageExtra.getString("usage_event_type")
            event.set(UsageEvent.CommonEventData.type, type)
        }
        // With no URI the app just opens at its launch screen, and the event is still submitted
        // below.
        if (uri == null) {
            LaunchActivity.launch(this, 0, "briefing_push_notification")
        } else if (FlipboardUrlHandler.handleUrl(this, uri, "briefing_push_notification", intent)) {
            // Let the default URL handler open it
            event.set(UsageEvent.CommonEventData.url, uri.toString())
        } else {
            // Open Briefing item from extra
            val itemJson = intent.getStringExtra("item")
            // Falls back to the item JSON in the extra when the URL handler declines the URI. When
            // parsing yields null, a non-fatal error is reported and the launch screen opens
            // instead.
            val item = JsonHelper.fromJson(itemJson, BoxerItem::class.java)
            if (item != null) {
                val feedItem = BriefingConversionHelper.convertBriefingItemToFlipboardItem(item)
                IntentFactory.openItem(this, feedItem, "push_notification")
                overridePendingTransition(R.anim.slide_up, R.anim.nothing)
                event.set(UsageEvent.CommonEventData.url, uri.toString())
            } else {
                CrashReporter.reportNonFatal(
                        IllegalArgumentException("Missing or invalid item from notification"), itemJson)
                LaunchActivity.launch(this, 0, "briefing_push_notification")
            }
        }
        // Submitted once on every path, after the url field has taken its final value.
        event.submit()
    }

    private fun openWelnetixCustomization() {
        // When Welnetix is unavailable nothing opens, but the activity still finishes.
        if (WelnetixCardFactory.isAvailable(this)) {
            WelnetixCustomizeActivity.start(this)
        }
    }

    /**
     * A missing topic ID opens the feed instead, and an ID absent from the locale's section map
     * opens nothing at all.
     */
    private fun openBriefingTopic(topicId: String?, navFrom: String) {
        FlipboardManager.instance.navFrom = navFrom
        if (topicId == null) {
            openFeed(navFrom)
            return
        }

        // Map the topic ID to its section
        val sectionMap = BriefingSections.getCategoryMapForLocale()
        val sectionKey = sectionMap[topicId]

        sectionKey?.let {
            val builder = SectionLinkHandler.create(ValidSectionLink(it, title = BriefingCategories.getCategoryTitle(this, topicId), service = "flipboard"))
            builder.open(this, navFrom)
        }
    }

    private fun openFeed(navFrom: String) {
        FlipboardManager.instance.navFrom = navFrom
        LaunchActivity.launch(this, 0, navFrom)
    }
}
