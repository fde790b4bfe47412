/*
 * Routes social actions on items and sections (like, comment, flip, share, boost, open, menu) to
 * the helpers that perform them. Each route uses the activity, section, nav_from and promoted item
 * carried by SectionNavArgs. Most routes check the kind of info they get and return without acting
 * when it does not fit or there is no section. createActionHandler bundles several routes into one
 * callback keyed by SocialActionType.
 */
package flipboard.gui.section

import android.content.Context
import com.flipboard.data.models.ValidSectionLink
import app.commentary.CommentNavigator
import app.rx.LoggingDisposableObserver
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialHelper
import messages.AppLogger

object SocialActionRouter {
    /**
     * Item flips go through shareItem with the topic name and externalServiceId, which defaults to
     * "flipboard". Section and URL flips use their own helpers.
     */
    @JvmStatic
    fun dispatchInfo(context: SectionNavArgs, info: TopicActionInfo) {
        when (info) {
            is TopicActionInfo.ItemActionInfo -> SocialHelper.shareItem(
                context.activity,
                info.externalServiceId ?: "flipboard",
                context.section,
                info.item,
                context.navFrom,
                info.topicName,
                context.promotedItem
            )
            is TopicActionInfo.SectionActionInfo -> SocialHelper.flipSection(context.activity, info.section, context.navFrom)
            is TopicActionInfo.UrlActionInfo -> SocialHelper.flipUrl(context.activity, info.url, context.section, context.navFrom)
        }
    }


    /**
     * The providers are called only when an action fires, and only those that action needs, so
     * their values reflect state at tap time. openKeyboard turns LIKE into the comment sheet and
     * FLIP into the comment list. COMMENT, SHARE, EXTERNAL_REPOST and MASTODON_BOOST ignore it.
     */
    fun createActionHandler(provideContext: () -> SectionNavArgs,
                            provideLikeInfo: () -> LikeActionInfo,
                            provideCommentInfo: () -> CommentaryEvent,
                            provideFlipInfo: () -> TopicActionInfo,
                            provideShareInfo: () -> AdOverrideSettings,
                            provideExternalRepostInfo: () -> TopicActionInfo,
                            provideMastodonBoostInfo: () -> FeedItemHolder,
    ): (actionType: SocialActionType, openKeyboard: Boolean) -> Unit {
        return { actionType, openKeyboard ->
            when (actionType) {
                SocialActionType.LIKE -> {
                    if (openKeyboard) {
                        showCommentSheet(provideContext(), provideCommentInfo())
                    } else {
                        likeItem(provideContext(), provideLikeInfo())
                    }
                }
                SocialActionType.COMMENT -> handleComment(provideContext(), provideCommentInfo())
                SocialActionType.FLIP -> {
                    if (openKeyboard) {
                        showComments(provideContext(), provideCommentInfo())
                    } else {
                        dispatchInfo(provideContext(), provideFlipInfo())
                    }
                }
                SocialActionType.SHARE -> handleShareInfo(provideContext(), provideShareInfo())
                SocialActionType.EXTERNAL_REPOST -> dispatchInfo(provideContext(), provideExternalRepostInfo())
                SocialActionType.MASTODON_BOOST -> shareSocialActivity(provideContext(), provideMastodonBoostInfo())
            }
        }
    }

    /**
     * Acts only on an ItemLikeInfo inside a section, and passes info.view on as the view for the
     * like.
     */
    fun likeItem(context: SectionNavArgs, info: LikeActionInfo) {
        val section = context.section
        if (info is LikeActionInfo.ItemLikeInfo && section != null) {
            val args = info.item
            val liked = info.view
            SocialHelper.likeItemInSection(context.activity, section, args, context.navFrom, liked, context.promotedItem)
        }
    }

    /**
     * Shares the flip attribution item when present, otherwise the item itself.
     */
    fun shareSocialActivity(context: SectionNavArgs, info: FeedItemHolder) {
        val item = info.item
        val reparent = item.flipAttributionItem ?: item
        FlipboardManager.instance.apiClient.flapNetwork.share(reparent.socialActivityId)
            .subscribeOnIo()
            .observeOnComputation()
            .doOnComplete {
                // The toast appears only after completion, and only when the service config has a
                // past-tense share title.
                FlipboardManager.instance.getConfigServiceOrDefault(item.service).pastTenseShareAlertTitle?.let {
                    AppLogger.showToast(context.activity, it)
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Returns without acting unless the event is a click and the context has a section.
     */
    @JvmStatic
    fun handleComment(context: SectionNavArgs, info: CommentaryEvent, isNavFromDetailActivity: Boolean = false) {
        val section = context.section
        if (info !is CommentaryEvent.CommentaryClickedEvent) {
            return
        }
        if (section == null) {
            return
        }

        openCommentary(context, section, info)
    }

    /**
     * A tap from a flip opens the item's flips, one from a like its likes, any other its comments.
     */
    private fun openCommentary(context: SectionNavArgs, section: Section, event: CommentaryEvent.CommentaryClickedEvent) {
        when {
            event.fromFlip -> CommentNavigator.openFlips(context.activity, section, event.item, context.navFrom, section.isMagazine)
            event.fromLike -> CommentNavigator.openLikes(context.activity, section, event.item, context.navFrom, section.isMagazine)
            else -> CommentNavigator.openComments(context.activity, section, event.item, context.navFrom,
                isFromHydraMagazine = false, isDarkMode = false, isMagazineComment = section.isMagazine, hasMagazineContextConflict = false)
        }
    }

    /**
     * Builds a handler for the link and opens it from context with navFrom.
     */
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLinkHandler.build(link).open(context, navFrom)
    }

    /** Opens what [args] points to from [context]: the item's comments, else the item. */
    @JvmStatic
    fun route(context: SectionNavArgs, args: SectionItemArgs) {
        when (args) {
            is SectionItemArgs.Item -> if (args.openComments) {
                // Comments open with showKeyboard set on the event.
                showComments(context, CommentaryEvent.CommentaryClickedEvent(args.item, showKeyboard = true))
            } else {
                // Opening the item needs a section and an item that toValidItem(false) accepts;
                // otherwise the tap does nothing.
                val section = context.section ?: return
                val item = args.item.toValidItem(false) ?: return
                SectionItemOpener.open(item, section, null, context.activity, false, null, context.navFrom)
            }
        }
    }

    /** A tap on an item's attribution: the item's comments. */
    fun route(context: SectionNavArgs, event: CommentaryEvent) = showComments(context, event)

    /**
     * Same guards and destination as handleComment.
     */
    fun showComments(context: SectionNavArgs, info: CommentaryEvent) {
        val section = context.section
        if (info !is CommentaryEvent.CommentaryClickedEvent) {
            return
        }
        if (section == null) {
            return
        }

        openCommentary(context, section, info)
    }

    /**
     * Same guards and destination as handleComment and showComments.
     */
    fun showCommentSheet(context: SectionNavArgs, info: CommentaryEvent) {
        val section = context.section
        if (info !is CommentaryEvent.CommentaryClickedEvent) {
            return
        }
        if (section == null) {
            return
        }

        openCommentary(context, section, info)
    }

    /**
     * Item shares open the share sheet with the item's type and flag, and section shares use
     * shareSection. Other info types are ignored.
     */
    @JvmStatic
    fun handleShareInfo(context: SectionNavArgs, info: AdOverrideSettings) {
        if (info is AdOverrideSettings.ItemShareInfo) {
            SocialHelper.showShareSheet(context.activity, info.item, context.section, context.navFrom,
                    info.type, info.flag, context.promotedItem)
        } else if (info is AdOverrideSettings.SectionShareInfo) {
            SocialHelper.shareSection(context.activity, info.section, context.navFrom, info.type)
        }
    }

    /**
     * Opens ItemOverflowMenu.openItemMenu anchored on info.targetView, only for item action args
     * in a section.
     */
    @JvmStatic
    fun handleSectionInfo(context: SectionNavArgs, info: ItemActionEvent) {
        if (info !is ItemActionEvent.ItemActionArgs) {
            return
        }
        val section = context.section
        if (section != null) {
            ItemOverflowMenu.openItemMenu(
                context.activity, info.targetView, info.item, section, info.canLike,
                info.canFlipboard, info.canShare, info.fromDetailPage, info.shareShowFlipboard
            )
        }
    }
}
