/*
 * Sends the user from this app to a briefing screen, a section or a share flow. The target is
 * chosen by checking, in order, whether the current user is logged in and whether the package
 * "flipboard.app" is enabled. Logged-out users stay inside this app. Logged-in users reach that
 * package through activity aliases or a deep link, and otherwise buildPlayStoreIntent opens a Play
 * Store listing tagged with the caller's campaign. Every activity start here is followed by an
 * open_flipboard usage event from submitOpenEvent, while the dialog and in-app share paths log
 * none.
 */
package ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.util2.isPackageEnabled
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.TopicActionInfo
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object BriefingNavigator {
    /**
     * Builds a Play Store details link for the app id "flipboard.app" whose referrer carries utm
     * tags; only utm_campaign varies, taking the caller's campaign.
     */
    private fun buildPlayStoreIntent(campaign: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            this.data = with(Uri.parse("https://play.google.com/store/apps/details").buildUpon()) {
                appendQueryParameter("id", "flipboard.app")
                // The pairs join into one string, e.g. campaign "x" gives
                // utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x.
                // appendQueryParameter then encodes that whole string as the single referrer
                // value, so its & and = do not become separate parameters of the outer URL.
                appendQueryParameter("referrer", arrayOf(
                        "utm_source" to "briefing",
                        "utm_medium" to "briefing_plus",
                        "utm_campaign" to campaign,
                ).joinToString("&") { "${it.first}=${it.second}" })
                build()
            }
            // Names the Play Store app package so the https link goes to it rather than to any
            // handler the system would pick.
            `package` = "com.android.vending"
            // NEW_TASK allows starting from a non-Activity context, which launchBriefing may pass;
            // CLEAR_TASK makes the started activity the root of a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
    }

    @JvmStatic
    fun launchBriefing(context: Context, navFrom: String, campaign: String) {
        val fm = FlipboardManager.instance

        // intent and target are vals assigned exactly once in every branch, so a new branch that
        // misses either assignment will not compile.
        val intent: Intent
        val target: UsageEvent.TargetId

        // Because login is checked first, a logged-out user always gets this app's launch screen,
        // even when the external package is installed.
        if (!fm.currentUser.isLoggedIn) {
            // User is not logged in to briefing.  Open briefing's launch screen
            intent = LaunchActivity.Launcher.createIntent(
                    context,
                    navFrom,
            )
            target = UsageEvent.TargetId.briefing
        } else if (context.packageManager.isPackageEnabled("flipboard.app")) {
            // Launch Flipboard through its activity alias
            intent = Intent().apply {
                setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            target = UsageEvent.TargetId.flipboard
        } else {
            // Flipboard is not installed!  Direct user to Play Store
            intent = buildPlayStoreIntent(campaign)
            target = UsageEvent.TargetId.play_store
        }

        context.startActivity(intent)
        submitOpenEvent(target, navFrom)
    }

    /**
     * Order matters. Logged-out users get the in-app dialog, and logged-in users with the package
     * enabled get a showSection deep link. Only when the package is missing does showDialog choose
     * between the dialog and the Play Store. campaign is read only in the Play Store branch, and
     * neither dialog branch logs a usage event.
     */
    @JvmStatic
    fun openSection(
            activity: Activity,
            sectionLink: ValidSectionLink,
            showDialog: Boolean,
            navFrom: String,
            commentaryActorName: String? = null,
            commentaryActorId: String? = null,
            navigationContext: Ad? = null,
            section: Section? = null,
            campaign: String = "briefing_plus_unknown",
    ) {
        if (!FlipboardManager.instance.currentUser.isLoggedIn) {
            // User is not logged in to briefing.  Show the section in a dialog.
            openSectionDialog(
                    activity = activity,
                    section = section,
                    navigationContext = navigationContext,
                    sectionLink = sectionLink,
                    navFrom = navFrom,
                    commentaryActorName = commentaryActorName,
                    commentaryActorId = commentaryActorId,
            )

        } else if (activity.packageManager.isPackageEnabled("flipboard.app")) {
            // Launch flipboard deep link
            val intent = Intent(Intent.ACTION_VIEW).apply {
                `package` = "flipboard.app"
                data = Uri.parse("flipboard://showSection/${sectionLink.sectionId}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
            submitOpenEvent(UsageEvent.TargetId.flipboard, navFrom)

        } else if (showDialog) {
            // Flipboard is not installed!  Directly show section in a dialog, rather than send directly to Play Store
            openSectionDialog(
                    activity = activity,
                    section = section,
                    navigationContext = navigationContext,
                    sectionLink = sectionLink,
                    navFrom = navFrom,
                    commentaryActorName = commentaryActorName,
                    commentaryActorId = commentaryActorId,
            )

        } else {
            // Flipboard is not installed!  Direct user to Play Store
            activity.startActivity(buildPlayStoreIntent(campaign))
            submitOpenEvent(UsageEvent.TargetId.play_store, navFrom)
        }
    }

    /**
     * Opens the section inside this app through SectionLinkHandler, passing feedType when present
     * and type otherwise. It then replaces the default animation with a slide-in from the bottom
     * while the current screen stays; overridePendingTransition affects only a transition started
     * just before it, so it runs after open.
     */
    @JvmStatic
    private fun openSectionDialog(
            activity: Activity,
            section: Section?,
            navigationContext: Ad?,
            sectionLink: ValidSectionLink,
            navFrom: String,
            commentaryActorName: String?,
            commentaryActorId: String?,
    ) {
        // onBeforeBuildIntent always adds the boolean launched-from extra, and adds each
        // commentary actor extra only when its value is non-null, so a missing actor leaves no key
        // on the intent.
        SectionLinkHandler(sectionLink.remoteid, sectionLink.feedType ?: sectionLink.type, sectionLink.title, sectionLink.service, null, navigationContext, section).open(
                context = activity,
                navFrom = navFrom,
                onBeforeBuildIntent = {
                    putExtra("extra_launched_from_samsung", true)
                    commentaryActorName?.let { putExtra("extra_commentary_actor_name", it) }
                    commentaryActorId?.let { putExtra("extra_commentary_actor_id", it) }
                },
        )

        activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay)
    }

    /**
     * Logs one open_flipboard event in the general category with the chosen target and navFrom;
     * each activity start in this object reports through here.
     */
    private fun submitOpenEvent(id: UsageEvent.TargetId, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.target_id, id)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    fun share(
            activity: FlipboardActivity,
            item: FeedItem,
            navFrom: String,
            campaign: String,
    ) {
        // Logged-out users have the item's action handled inside this app through
        // SocialActionRouter, and the method returns before any usage event.
        if (!FlipboardManager.instance.currentUser.isLoggedIn) {
            SocialActionRouter.dispatchInfo(
                    context = SectionNavArgs(activity, null, navFrom),
                    info = TopicActionInfo.ItemActionInfo(item),
            )
            return
        }

        val target: UsageEvent.TargetId
        // target is a val assigned inside each also block, so it is set exactly once before
        // startActivity. When the package is enabled, its ShareActivityAlias receives a plain-text
        // ACTION_SEND holding item.sourceURL; otherwise the Play Store listing for campaign opens.
        val intent = if (activity.packageManager.isPackageEnabled("flipboard.app")) {
            Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                type = "text/plain"
                setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
            }.also {
                target = UsageEvent.TargetId.flipboard
            }
        } else {
            // Flipboard is not installed!  Direct user to Play Store
            buildPlayStoreIntent(campaign).also {
                target = UsageEvent.TargetId.play_store
            }
        }

        activity.startActivity(intent)
        submitOpenEvent(target, navFrom)
    }
}
