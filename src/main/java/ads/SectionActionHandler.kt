package ads

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.boards.BoardActions
import app.boards.SectionUsageEvents
import app.boards.showMagazineSettingsMenu
import app.followers.FollowersView
import items.AudioItem
import items.FeedItemWrapper
import items.FranchiseItemWrapper
import items.ValidItem
import app.rx.LoggingDisposableObserver
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.ItemActionEvent
import flipboard.gui.section.LikeActionInfo
import flipboard.gui.section.SectionItemArgs
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.AdOverrideSettings
import flipboard.gui.section.SimilarStoriesInserter
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.TopicActionInfo
import flipboard.io.Favorites
import flipboard.model.FeedItem
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.launch
import media.bridge.MediaPlaybackBridge

/**
 * Centralizes section-wide actions (refresh, overflow menus, navigation, share, like, mute, open).
 */
class SectionActionHandler(
    private val activity: FlipboardActivity,
    private val parentSection: Section?,
    private val section: Section,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val model: SectionStateHolder?,
    private val navFromItem: FeedItem?,
    private val notifyMutedSourcesChanged: (() -> Unit)?,
    private val navContext: String,
    val similarArticleHandler: SimilarStoriesInserter?
) {

    /**
     * Line-level actions for one section. A null model, callback or handler turns off only the
     * steps that use it; every other action still runs.
     */
    fun refreshSection() {
        FeedRefresher.refresh(section, true, true)
    }

    /**
     * Uses a fixed "layout_item" nav-from, so opens from the layout are told apart from
     * openItemInNav, which uses navContext.
     */
    fun openItemInLayout(item: FeedItem) {
        SocialActionRouter.route(
            SectionNavArgs(activity, section, "layout_item"),
            SectionItemArgs.Item(item)
        )
    }

    fun openItemInNav(item: FeedItem) {
        SocialActionRouter.route(
            SectionNavArgs(activity, section, navContext),
            SectionItemArgs.Item(item)
        )
    }

    fun openLayout() {
        SectionUsageEvents.openLayout(activity, section, "layout")
    }

    fun openMagazineCover() {
        IntentFactory.openMagazineCover(activity, section.remoteId, "magazine_cover")
    }

    fun openStoryboardItem(item: FeedItem) {
        // With no navFromItem, the sponsored-storyboard flag is false.
        val args = SectionNavArgs(activity, section, navContext, navFromItem?.isSponsoredStoryboard() ?: false)
        SocialActionRouter.dispatchInfo(args, TopicActionInfo.ItemActionInfo(item))
    }

    fun openSectionNavigation(navFrom: String) {
        SocialActionRouter.dispatchInfo(
            SectionNavArgs(activity, section, navFrom),
            TopicActionInfo.SectionActionInfo(section)
        )
    }

    fun openArticle(item: ValidItem<FeedItem>, itemView: View, navFrom: String) {
        // The counter and the flag are updated before the item opens. A section with no entry in
        // sectionStates is not counted.
        model?.sectionStates?.get(section)?.let { it.itemClickCount++ }
        // Only items that aren't FeedItemWrapper mark the section in sectionFlags. Wrapped feed
        // items leave the flag as it was.
        if (item !is FeedItemWrapper) {
            model?.sectionFlags?.put(section, true)
        }
        SectionItemOpener.open(
            item,
            section,
            null,
            activity = activity,
            openInNewTask = false,
            itemView = itemView,
            navFrom = navFrom,
        )
        // Similar stories are inserted only after the open request, and only when a
        // similarArticleHandler was given.
        similarArticleHandler?.insertSimilar(item.legacyItem)
    }

    fun openItemActions(item: FeedItem, itemView: View) {
        SocialActionRouter.likeItem(
            SectionNavArgs(activity, section, navContext, navFromItem?.isSponsoredStoryboard() ?: false),
            LikeActionInfo.ItemLikeInfo(item, itemView)
        )
    }

    fun openSubsection(
        link: ValidSectionLink,
        navFrom: String = navContext
    ) {
        // Whatever nav-from is passed goes to the link builder. It falls back to this handler's
        // navContext.
        val builder = SectionLinkHandler.build(link)
        builder.open(activity, navFrom)
    }

    fun startMuteActivity() {
        val intent = Intent(activity, MuteActivity::class.java)
        // The callback ignores its request and result arguments, so the listener is notified on
        // every return from MuteActivity, cancelled or not.
        activity.startActivityWithCallback(intent, 23423) { _, _, _ ->
            notifyMutedSourcesChanged?.invoke()
        }
    }

    fun handleProfileMetric(metricType: String) {
        // Metric types not listed here do nothing.
        when (metricType) {
            "packageCount" -> {
                val ownerUserId = section.getOwnerUserId()
                // Without an owner user id, nothing opens.
                if (ownerUserId != null) {
                    // The slashes inside the remote id are percent-encoded (%2F) after the
                    // "flipboard/" prefix. Keep that form when adding new list paths.
                    val path = "flipboard/list%2Fpackage%2F$ownerUserId"
                    val sectionLinkBuilder = SectionLinkHandler.fromSectionId(path)
                    sectionLinkBuilder.open(activity, "profile")
                }
            }
            "magazineCount" -> {
                IntentFactory.openMagazines(activity, section, "profile")
            }
            "videos" -> {
                val ownerUserId = section.getOwnerUserId()
                if (ownerUserId != null) {
                    val path = "flipboard/list%2Fvideos%2F$ownerUserId"
                    val sectionLinkBuilder = SectionLinkHandler.fromSectionId(path)
                    sectionLinkBuilder.open(activity, "profile")
                }
            }
            "follower" -> {
                // Expects the section to have an owner user id; a null id throws at the !! below.
                val followersDialog = BottomSheetDialog(activity)
                followersDialog.setContentView(
                    FollowersView(activity, section.getOwnerUserId()!!, section.getOwnerName()).rootView
                )
                followersDialog.show()
            }
            "favorite" -> {
                // The owner id may be null here and is passed on as is.
                IntentFactory.openFavorites(activity, section.getOwnerUserId(), "profile")
            }
        }
    }

    fun optOutOfSource(groupItem: FranchiseItemWrapper<FeedItem>) {
        val service = groupItem.service
        val sourceLink = groupItem.legacyItem.getOptOutSectionLink()
        // Needs both the service and the opt-out link. If either is missing, nothing happens.
        if (service != null && sourceLink != null) {
            BoardActions.hideFranchise(activity, section, groupItem.legacyItem, sourceLink, service)
        }
    }

    fun showItemOverflow(
        item: FeedItem,
        overflowButton: View,
        showShare: Boolean,
        showMute: Boolean,
        showReport: Boolean
    ) {
        val navArgs = SectionNavArgs(activity, section, navContext, navFromItem?.isSponsoredStoryboard() ?: false, true)
        SocialActionRouter.handleSectionInfo(
            navArgs,
            ItemActionEvent.ItemActionArgs(item, overflowButton, showMute, showShare, showReport)
        )
    }

    fun togglePlayPause(audioItem: AudioItem<FeedItem>) {
        // Runs in the activity's lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            val mediaPlayer = MediaPlaybackBridge.getOrCreate(activity)
            // Checks whether this item is the one playing. If a different item is playing, this
            // one starts instead of pausing.
            if (mediaPlayer.isCurrentItem(audioItem)) {
                mediaPlayer.pause()
            } else {
                mediaPlayer.play(audioItem, section)
            }
        }
    }

    fun showOverflowMenu(anchorView: View, navFrom: String) {
        // The parent section, when present, decides which menu appears.
        val s = parentSection ?: section
        // Branches are checked in order. A section that matches several checks gets the first one,
        // so magazine wins over every board type.
        when {
            s.isMagazine -> {
                val magazine = FlipboardManager.instance.user.findMagazine(s.meta.magazineTarget)
                // If the magazine isn't in the user's list, no menu is shown.
                if (magazine != null) {
                    showMagazineSettingsMenu(activity, s, magazine, UsageEvent.MethodEventData.overflow_menu, navFrom)
                }
            }
            s.isTopic -> {
                BoardActions.showSectionActionsMenu(activity, s, UsageEvent.MethodEventData.cover, navFrom)
            }
            s.isTopicBoard() || s.isUserBoard() || s.isSmartMagazine() -> {
                BoardCustomizePresenter.show(activity, s, UsageEvent.MethodEventData.cover, navFrom)
            }
            // Dynamic feeds get a one-entry menu. The opt-out result is handed only to a logging
            // observer.
            s.meta.dynamicFeed -> {
                val menu = OverflowMenu(activity, anchorView)
                menu.addItem(R.string.hide_permanently) {
                    Favorites.optOutCarousel(s)
                        .subscribe(LoggingDisposableObserver())
                }
                menu.show()
            }
            else -> {}
        }
    }

    fun openItemSocial(item: FeedItem) {
        val navArgs = SectionNavArgs(activity, section, navContext, navFromItem?.isSponsoredStoryboard() ?: false)
        SocialActionRouter.handleShareInfo(navArgs, AdOverrideSettings.ItemShareInfo(item))
    }

    fun openSectionFeed(navFrom: String) {
        // Marks the section in sectionFlags before the share info is dispatched.
        model?.sectionFlags?.put(section, true)
        SocialActionRouter.handleShareInfo(
            SectionNavArgs(activity, section, navFrom),
            AdOverrideSettings.SectionShareInfo(section)
        )
    }

    fun onSubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when no subsection callback was given.
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        // Uri.parse does not check the URL. If no app handles the intent, startActivity throws
        // ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(intent)
    }
}
