/*
 * Opens feed items in a Custom Tab and reports how long each item stays in view.
 * bindCustomTabsService binds to a Custom Tabs browser; the connection warms the client and
 * creates the session that openCustomTab needs and that CoreActionsRenderer redraws on.
 * openCustomTab saves the item's identity in CustomTabsDataStore, builds action states, the menu
 * and the toolbar, and launches the URL. NavigationCallback reads that saved data back on
 * TAB_SHOWN and TAB_HIDDEN to report item enter, exit and view duration. lastLaunchTime carries
 * the start time between those two events.
 */
package app.customtabs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.graphics.drawable.toBitmap
import ads.AdCardView
import com.flipboard.customTabs.CustomTabsData
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.CommentaryEvent
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActionsStyle
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.TopicActionInfo
import flipboard.gui.section.ItemViewDuration
import flipboard.gui.section.LikeActionInfo
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.SocialActionType
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FollowManager
import flipboard.service.Section
import flipboard.service.getDomainName
import flipboard.service.isOwnedBy
import flipboard.social.IntentShareActivity
import items.ItemWrapper
import links.getReferrer
import settings.DisplayModeSettingsFragment
import settings.FeatureFlagsSettingsFragment
import usage.ItemTracker
import app.util2.ActivityTracker
import app.util2.getDrawableCompat
import util.withTint

/**
 * Launches a custom tab configured with Flipboard menu items and actions.
 */
object CustomTabsLauncher {
    /**
     * This is set only when a Custom Tabs browser package is found during binding.
     */
    var packageName: String? = null
        private set
    /**
     * One connection instance is reused for every bind.
     */
    private val connection = CustomTabsConnection()
    /**
     * Only the connection writes this: it sets a new session on connect and null on disconnect.
     */
    var session: CustomTabsSession? = null
        private set(value) {
            field = value
        }
    /**
     * This is written on TAB_SHOWN only when the section and item are found, and it is never
     * cleared on TAB_HIDDEN.
     */
    private var lastLaunchTime: Long? = null

    /**
     * Both a connected session and the display setting are required.
     */
    fun isSupported(): Boolean {
        return session != null && DisplayModeSettingsFragment.customTabsEnabled
    }

    /**
     * If no browser supports Custom Tabs, nothing is bound and session stays null. Binding
     * completes asynchronously, so session is set only once onCustomTabsServiceConnected runs.
     */
    fun bindCustomTabsService(context: Context) {
        CustomTabsClient.getPackageName(context, null)?.let {
            packageName = it
            CustomTabsClient.bindCustomTabsService(context, it, connection)
        }
    }

    /**
     * The returned lambda captures this item's activity, section and navFrom, and is the callback
     * that CoreActionsRenderer.onActionClicked invokes. It builds fresh SectionNavArgs on each
     * click, and types with no branch are ignored.
     */
    private fun createActionClickHandler(activity: FlipboardActivity, section: Section, item: ItemWrapper<FeedItem>, navFrom: String): (SocialActionType) -> Unit {
        return { actionType ->
            val navArgs = SectionNavArgs(activity, section, navFrom)
            when (actionType) {
                SocialActionType.LIKE -> SocialActionRouter.likeItem(navArgs, LikeActionInfo.ItemLikeInfo(item.feedItem, null))
                SocialActionType.COMMENT -> SocialActionRouter.handleComment(navArgs, CommentaryEvent.CommentaryClickedEvent(item.feedItem), true)
                SocialActionType.FLIP -> SocialActionRouter.dispatchInfo(navArgs, TopicActionInfo.ItemActionInfo(item.feedItem, topicName = item.feedItem.topicSectionLink?.title))
                SocialActionType.SHARE -> {
                    val intent = IntentShareActivity.createIntent(activity, section, item, navFrom)
                    activity.startActivity(intent)
                }
                SocialActionType.EXTERNAL_REPOST -> SocialActionRouter.dispatchInfo(navArgs, TopicActionInfo.ItemActionInfo(item.feedItem, item.externalServiceId, item.feedItem.topicSectionLink?.title))
                SocialActionType.MASTODON_BOOST -> SocialActionRouter.shareSocialActivity(navArgs, FeedItemHolder(item.feedItem))
                else -> {}
            }
        }
    }

    /**
     * Opens a Custom Tab given a section, item, and navFrom value.
     *
     * @return true if the Custom Tab was opened, false otherwise.
     */
    fun openCustomTab(activity: FlipboardActivity, section: Section, item: ItemWrapper<FeedItem>, navFrom: String, positionInRoundUpCarousel: Int, isItemPromoted: Boolean): Boolean {
        // The bind completes later, so the call that triggers binding normally returns false
        // below; only a later call finds the session.
        if (session == null) {
            bindCustomTabsService(activity)
        }

        val session = session ?: return false

        // The data is saved before launch so NavigationCallback can find the item on TAB_SHOWN.
        // Each open overwrites the previous tab's data.
        CustomTabsDataStore.setCustomTabsData(
            CustomTabsData(
                sectionId = section.sectionId,
                itemId = item.itemId,
                navFrom = navFrom,
                positionInRoundUpCarousel = positionInRoundUpCarousel,
                isItemPromoted = isItemPromoted,
            )
        )
        // FollowManager's findSection and findItem are the fallback lookups that
        // NavigationCallback uses for this section and item.
        FollowManager.register(section, item.feedItem)

        val coreActionStates = CoreActionStates().apply {
            val domainName = getDomainName(item.feedItem)
            // An item with no domain name falls back to "flipboard" when choosing the style.
            coreActionsConfiguration = CoreActionsStyle.fromDomainName(domainName ?: "flipboard")

            // Items in the user's own section hide like and flip.
            val isOwner = section.isOwnedBy(FlipboardManager.instance.currentUser)
            val commentary = item.feedItem.commentary
            like.count = commentary.likeCount()
            comment.count = commentary.commentCount()
            flip.count = commentary.shareCount()
            like.isSelected = item.feedItem.isLiked
            // Liking is enabled only for a likeable item and a logged-in user.
            like.isEnabled = item.feedItem.isLikeable && FlipboardManager.instance.currentUser.isLoggedIn
            like.isVisible = !isOwner
            flip.isEnabled = item.feedItem.canShareLink
            flip.isVisible = !isOwner
            share.isEnabled = item.feedItem.canShareUrl
        }

        val builder = CustomTabsIntent.Builder(session)
        // The slide animations are set only on phones.
        if (FlipboardManager.instance.isPhone) {
            builder.setStartAnimations(activity, R.anim.slide_in_from_end, R.anim.stack_push)
            builder.setExitAnimations(activity, R.anim.stack_pop, R.anim.slide_out_to_end)
        }
        // with() brings the builder extensions addActionButtons and applyCoreActions into scope.
        // The menu entries are added before the toolbar is attached.
        with(CoreActionsRenderer) {
            builder
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams
                        .Builder()
                        .setToolbarColor(Color.BLACK)
                        .build()
                )
                .setCloseButtonIcon(
                    activity.getDrawableCompat(R.drawable.ic_arrow_back).withTint(Color.WHITE).toBitmap()
                )
                .addActionButtons(activity, item.externalServiceId, coreActionStates.coreActionsConfiguration)
                .applyCoreActions(activity, coreActionStates, createActionClickHandler(activity, section, item, navFrom))
                .build()
                .apply {
                    // The referrer is put on the built intent before launchUrl sends it.
                    intent.putExtra(Intent.EXTRA_REFERRER, getReferrer(item))
                    launchUrl(activity, Uri.parse(item.url))
                }
        }
        if (FeatureFlagsSettingsFragment.isEnabled()) {
            AdCardView.show(activity, item.id)
        }
        return true
    }

    /**
     * warmup is called with flags 0 before the session is created. If newSession returns null,
     * session stays null and openCustomTab keeps returning false.
     */
    private class CustomTabsConnection : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            client.warmup(0L)
            session = client.newSession(NavigationCallback())
        }

        /**
         * Clearing the session makes isSupported false, and the next openCustomTab tries to bind
         * again.
         */
        override fun onServiceDisconnected(name: ComponentName) {
            session = null
        }
    }

    /**
     * Both events resolve the saved item the same way: the user's section by id, else
     * FollowManager's. The item comes from that section, else from FollowManager. If any lookup
     * fails, tracking is skipped but the ActivityTracker call still runs.
     */
    private class NavigationCallback : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            when (navigationEvent) {
                CustomTabsCallback.TAB_HIDDEN -> {
                    val customTabsData = CustomTabsDataStore.getCustomTabsData()
                    if (customTabsData != null) {
                        val currentUser = FlipboardManager.instance.currentUser
                        val section = currentUser.getSectionById(customTabsData.sectionId) ?: FollowManager.findSection(customTabsData.sectionId)
                        if (section != null) {
                            val feedItem = section.getItemById(customTabsData.itemId) ?: FollowManager.findItem(customTabsData.itemId)
                            if (feedItem != null) {
                                // Durations outside of 1 ms to 12 h are reported as 0
                                val elapsedTime = lastLaunchTime
                                    ?.let { SystemClock.elapsedRealtime() - it }
                                    ?.takeIf { it in 1 until 43_200_000L }
                                    ?: 0L
                                // The same elapsedTime goes to both the section usage report and
                                // the item exit tracker.
                                SectionViewUsageTracker.report(ItemViewDuration(section.sectionId, elapsedTime))
                                ItemTracker.trackItemExit(
                                    feedItem,
                                    section,
                                    false,
                                    1,
                                    0,
                                    elapsedTime,
                                    customTabsData.navFrom,
                                    null,
                                    false,
                                    customTabsData.positionInRoundUpCarousel,
                                    customTabsData.isItemPromoted,
                                )
                            }
                        }
                    }

                    // This runs on every TAB_HIDDEN, whether or not the item was found.
                    ActivityTracker.entering()
                }
                CustomTabsCallback.TAB_SHOWN -> {
                    val customTabsData = CustomTabsDataStore.getCustomTabsData()
                    if (customTabsData != null) {
                        val currentUser = FlipboardManager.instance.currentUser
                        val section = currentUser.getSectionById(customTabsData.sectionId) ?: FollowManager.findSection(customTabsData.sectionId)
                        if (section != null) {
                            val feedItem = section.getItemById(customTabsData.itemId) ?: FollowManager.findItem(customTabsData.itemId)
                            if (feedItem != null) {
                                // The start time is recorded only when the item is found, so a
                                // failed lookup on show leaves the previous value in place.
                                lastLaunchTime = SystemClock.elapsedRealtime()
                                ItemTracker.trackItemEnter(
                                    feedItem,
                                    section,
                                    customTabsData.navFrom,
                                    null,
                                    null,
                                    customTabsData.positionInRoundUpCarousel,
                                    customTabsData.isItemPromoted,
                                )
                                // A history entry is created on every TAB_SHOWN with a found item,
                                // including when a hidden tab is shown again.
                                ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem)
                            }
                        }
                    }

                    // This runs on every TAB_SHOWN, whether or not the item was found.
                    ActivityTracker.enterWithoutActivity()
                }
            }
        }
    }
}
