/*
 * Builds the action sheets opened from a feed item's overflow button, the report and show-less
 * flows that branch from them, and the usage events each step records. openItemMenu assembles the
 * root sheet from the item's, section's and user's state. Its report and show-less rows open
 * showReportOptions and showLessLikeThis, which build further sheets. Choices in those sheets are
 * kept in sets and Ref holders shared by row callbacks and the confirm button, and are acted on
 * only when it is pressed: that sends requests, mutes or unfollows, logs and dismisses. Cancelling
 * the report and show-less sheets logs an unsuccessful event.
 */
package flipboard.gui.section

import ads.ActionListItemHolder
import flipboard.service.SocialService
import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes

import messages.AppLogger

import com.flipboard.customFeed.CustomFeedTuningPresenter

import settings.FeatureFlagsSettingsFragment

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageSaver
import flipboard.util.SocialHelper

import kotlin.jvm.internal.Ref

import app.rx.LoggingDisposableObserver
import app.rx.bindTo

import io.reactivex.rxjava3.schedulers.Schedulers


import ads.ActionSheet
import ads.canSaveImage
import ads.formatTopicHeader
import ads.linkifyText

import usage.UsageEventFactory

import app.util2.StringFormatter
import app.util2.getColorCompat
import app.util2.getDrawableCompat
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.subscribeOnIo

/**
 * Holds no properties, so each flow's state lives only in the locals that one call shares with the
 * callbacks it registers.
 */
object ItemOverflowMenu {

    /**
     * Opens the flag dialog for the item. Using it logs a report with success 1 and dismissing it
     * logs success 0; in both cases usageType becomes the event's target_id through logItemUsage's
     * excerpt parameter.
     */
    fun showItemMenu(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        sourceURL: String,
        usageType: String,
        isLikeable: Boolean = true,
    ) {
        // Built before the dialog opens, so both listeners capture the same item, section,
        // usageType and navFrom.
        val onReportItemClick = View.OnClickListener {
            logItemUsage(feedItem, section, true, usageType, navFrom)
        }

        val onReportItemDismiss = View.OnClickListener {
            logItemUsage(feedItem, section, false, usageType, navFrom)
        }

        SocialHelper.FlagDialogs.showFlagItemDialog(
            activity,
            section,
            feedItem,
            sourceURL,
            isLikeable,
            onReportItemClick,
            onReportItemDismiss
        )
    }

    /**
     * Submits an item/report usage event with success as 1 or 0. excerpt lands in target_id and
     * may be null, as it is from the cancel listeners of the report sheets.
     */
    internal fun logItemUsage(item: FeedItem, section: Section, successful: Boolean, excerpt: String?, navFrom: String?) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        event.set(UsageEvent.CommonEventData.success, if (successful) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, excerpt)
        event.submit()
    }

    internal fun showCopyrightReport(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val builder = ActionSheet.create(activity)
        builder.addActionFromRes(
            labelRes = R.string.report_content_type_infringement_copyright,
            onClick = CopyrightReportAction(feedItem, section, navFrom, activity)
        )
        builder.addActionFromRes(
            labelRes = R.string.report_content_type_infringement_ip,
            onClick = TrademarkReportAction(activity, feedItem, section, navFrom)
        )
        // Cancelling logs an unsuccessful report with no target_id.
        builder.setOnCancelListener { logItemUsage(feedItem, section, false, null, navFrom) }
        builder.show()
    }

    /**
     * Toggles the row's selection and recolours its name: brand red when selected, the theme's
     * primary text otherwise. The button reads step2ButtonResId while selected and endButtonResId
     * when not, then actionButtonClicked gets the new state. createTopicDisinterestRow hands its
     * two ids over in reverse order, so a row made with step2 label A and end label B reads A
     * until tapped and B while selected.
     */
    private fun onTopicSelectClick(
        customView: View,
        nameTextView: TextView,
        activity: FlipboardActivity,
        actionButton: TextView,
        step2ButtonResId: Int,
        endButtonResId: Int,
        actionButtonClicked: ((Boolean) -> Unit),
        view: View
    ) {
        // The state is flipped first and read back, so selected is the state after this tap.
        customView.isSelected = !customView.isSelected
        val selected = customView.isSelected
        nameTextView.setTextColor(
            if (selected) {
                activity.getColorCompat(R.color.brand_red)
            } else {
                activity.resolveAttrData(R.attr.textPrimary)
            }
        )
        actionButton.text = activity.resources.getString(if (!selected) endButtonResId else step2ButtonResId)
        actionButtonClicked(selected)
    }

    /**
     * Toggles the mute button. It reads unmute while selected and hide_confirm_button otherwise,
     * and onMute, when set, receives the new state.
     */
    private fun onMuteToggleClick(muteButton: TextView, activity: FlipboardActivity, onMute: ((Boolean) -> Unit)?, view: View) {
        muteButton.isSelected = !muteButton.isSelected
        muteButton.text = activity.getString(if (muteButton.isSelected) R.string.unmute else R.string.hide_confirm_button)
        onMute?.invoke(muteButton.isSelected)
    }

    /**
     * Pairs a topic's remote id, which is sent when flagging, with its title, which is shown in
     * the off-topic rows and logged.
     */
    class TopicOption(val remoteId: String, val title: String)

    /** Owners of a magazine and the users it names as contributors may pin and remove its items. */
    private fun Section.isContributor(user: UserSession): Boolean = user.isSectionOwnedByUser(this) || user.isContributorSection(this)

    /**
     * The null check keeps an item with no userid from ever counting as the user's own.
     */
    private fun FeedItem.isAuthor(user: UserSession): Boolean = userid != null && userid == user.uid

    /** Items of a magazine or a group can be removed from it, by their id; others have no removal id. */
    private fun getRemovalItemId(section: Section, item: FeedItem): String? =
        if (section.isMagazine || section.isGroup()) item.id else null

    /**
     * Lists one row per topic with dismissOnClick false, so several topics can be picked before
     * confirming. Every row's handler gets the same selectedTopics set, and the confirm button
     * passes that set to submitOffTopicFlags.
     */
    private fun addOffTopicDialog(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        topics: List<TopicOption>
    ) {
        // Insertion-ordered, so titles are logged in the order topics entered the set.
        val selectedTopics = LinkedHashSet<TopicOption>()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addHeaderRes(R.string.how_is_this_off_topic)
        // Each row's label is the formatted wrong-topic string with the topic's title.
        topics.forEach { topicOption ->
            val topicText = StringFormatter.format(
                activity.resources.getString(R.string.this_story_wrong_topic_format, topicOption.title)
            )
            actionSheet.addAction(
                title = topicText,
                dismissOnClick = false,
                onClick = ActionItemSelectHandler(activity, selectedTopics, topicOption)
            )
        }
        // Nothing is flagged until the confirm button runs; closing the sheet any other way sends
        // no flag.
        actionSheet.setConfirmButton { view ->
            submitOffTopicFlags(
                selectedTopics,
                feedItem,
                section,
                navFrom,
                actionSheet,
                view
            )
        }
        actionSheet.show()
    }

    /**
     * Logs the off-topic report, files one flag per chosen topic, posts feedback if any topic was
     * chosen, and then dismisses the sheet.
     */
    private fun submitOffTopicFlags(
        selectedTopics: Set<TopicOption>,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        actionSheet: ActionSheet,
        view: View
    ) {
        // For picks Tech then Sports this is "Tech,Sports". With no picks it is empty, and
        // logShowLess then leaves target_id unset.
        val selectedTopicTitles = selectedTopics.map { it.title }.joinToString(",")
        // success is 1 only when at least one topic was picked.
        logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "off_topic", selectedTopicTitles, navFrom)
        // One flagItem request per topic, each subscribed on the IO scheduler. Group sections flag
        // as reportGroupPost and all others as offtopic.
        selectedTopics.forEach { topic ->
            val type = if (section.isGroup()) "reportGroupPost" else "offtopic"
            FlipboardManager.instance.apiClient.flapNetwork
                .flagItem(feedItem.socialActivityId, topic.remoteId, feedItem.sourceURL, type)
                .subscribeOnIo()
                .subscribe(LoggingDisposableObserver())
        }
        // The OFF_TOPIC feedback event reaches observers of feedbackEvents, such as
        // observeFeedbackEvents, only when something was flagged.
        if (selectedTopics.isNotEmpty()) {
            FlipboardManager.instance.currentUser.feedbackEvents.post(
                SocialService.FeedbackEvent(SocialService.FeedbackReason.OFF_TOPIC, feedItem)
            )
        }
        // Dismisses whether or not anything was picked.
        actionSheet.dismiss()
    }

    /**
     * Builds and shows the root overflow sheet for an item. Rows are added in a fixed order, each
     * behind its own condition. View on web and report are added unconditionally.
     */
    @JvmStatic
    fun openItemMenu(
        activity: FlipboardActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        canLike: Boolean,
        canFlipboard: Boolean,
        canShare: Boolean,
        fromDetailPage: Boolean,
        shareShowFlipboard: Boolean,
    ) {
        // The overflow tap itself is logged before any row is built.
        UsageEventFactory.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_item_overflow,
            section,
            item,
            null
        ).submit()
        // Used as nav_from by the actions below. The exception is mutes chosen on the root mute
        // row, which log layout_overflow_root.
        val overflowLocation = "layout_overflow"
        val sheet = ActionSheet.create(activity)
        // The same reason text heads this sheet and is passed on to the show-less sheet. It is
        // null for sponsored sections, ads, and items whose reason has no text.
        val reasonText = buildReasonText(activity, item, section, overflowLocation)
        if (reasonText != null) {
            sheet.addInfoHeader(reasonText)
        }
        // Service actions need an item from a third-party service the user has an account on. That
        // service's config must also exist and have a name, which is used in the labels.
        if (item.isFromThirdPartyService && FlipboardManager.instance.currentUser.hasAccountForService(item.service)) {
            FlipboardManager.instance.getConfigService(item.service)?.let { remoteService ->
                remoteService.name?.let { serviceName ->
                    val socialItem = item.flipAttributionItem ?: item
                    // socialItem is the flip attribution item when present, otherwise the item.
                    // The bookmark state and the follow target come from it.
                    val iconUrl = FlipboardManager.instance.getServiceIcon(socialItem.service)
                    // Boost goes through SocialActionRouter.shareSocialActivity, which also shares
                    // the attributed post when there is one.
                    if (item.isFromPixelfed || item.isFromMastodon) {
                        val boostLabel = activity.getString(R.string.social_action_boost_on_service_format, serviceName)
                        sheet.addAction(
                            title = boostLabel,
                            iconImageUrl = iconUrl,
                            iconDrawable = activity.getDrawableCompat(R.drawable.ic_boost_thin),
                            onClick = {
                                SocialActionRouter.shareSocialActivity(SectionNavArgs(activity, section, overflowLocation), FeedItemHolder(item))
                            }
                        )
                    }
                    if (item.isFromPixelfed || item.isFromMastodon) {
                        // Label, icon and the add-or-remove choice are fixed when the menu opens.
                        // The bookmarked flag changes only after the request completes, so a
                        // failed request leaves it as it was.
                        val isBookmarked = socialItem.isBookmarked
                        val bookmarkLabelRes = if (isBookmarked) {
                            R.string.social_action_bookmarked_on_service_format
                        } else {
                            R.string.social_action_bookmark_on_service_format
                        }
                        val bookmarkLabel = activity.getString(bookmarkLabelRes, serviceName)
                        sheet.addAction(
                            title = bookmarkLabel,
                            iconImageUrl = iconUrl,
                            iconDrawable = activity.getDrawableCompat(if (isBookmarked) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark),
                            onClick = {
                                if (isBookmarked) {
                                    // Removal and addition send the same two ids, the social
                                    // activity id and the current user's uid.
                                    FlipboardManager.instance.apiClient.flapNetwork
                                        .removeBookmark(socialItem.socialActivityId, FlipboardManager.instance.currentUser.uid)
                                        .doOnComplete { socialItem.setBookmarked(false) }
                                        .subscribeOnIo()
                                        .subscribe(LoggingDisposableObserver())
                                } else {
                                    FlipboardManager.instance.apiClient.flapNetwork
                                        .addBookmark(socialItem.socialActivityId, FlipboardManager.instance.currentUser.uid)
                                        .doOnComplete { socialItem.setBookmarked(true) }
                                        .subscribeOnIo()
                                        .subscribe(LoggingDisposableObserver())
                                }
                            }
                        )
                    }

                    if (item.isFromBluesky || item.isFromPixelfed || item.isFromMastodon) {
                        // Follow targets the author of the post findOriginal returns. The row
                        // appears only when that post has an author link, and the request sends
                        // the link's userID on the item's service.
                        val originalItem = socialItem.findOriginal()
                        originalItem.authorSectionLink?.let { authorLink ->
                            val followLabel = activity.getString(R.string.social_action_follow_user_on_service_format, authorLink.authorDisplayName, serviceName)
                            sheet.addAction(
                                title = followLabel,
                                iconImageUrl = iconUrl,
                                iconDrawable = activity.getDrawableCompat(R.drawable.find_friends),
                                onClick = {
                                    FlipboardManager.instance.apiClient.flapNetwork
                                        .follow(listOf(authorLink.userID), item.service, null)
                                        .subscribeOnIo()
                                        .subscribe(LoggingDisposableObserver())
                                }
                            )
                        }
                    }
                }
            }
        }
        // A like goes to the server, so it is offered only to a user whose changes are synced.
        val isOfflineMode: Boolean = !FlipboardManager.instance.currentUser.isSyncAllowed
        // Liking needs the caller's permission, a likeable item and sync. The label and heart icon
        // reflect the liked state at open time, and the anchor view goes to likeItem with the
        // item.
        if (canLike && item.isLikeable && !isOfflineMode) {
            val isLiked = item.isLiked
            val labelRes = if (isLiked) R.string.item_was_liked_state else R.string.like_button
            val likeIcon = if (isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart
            val likeFilter = if (isLiked) android.R.color.transparent else 0
            sheet.addActionFromRes(
                labelRes = labelRes,
                iconDrawableRes = likeIcon,
                iconColorRes = likeFilter,
                onClick = {
                    SocialActionRouter.likeItem(SectionNavArgs(activity, section, overflowLocation), LikeActionInfo.ItemLikeInfo(item, anchor))
                }
            )
        }
        // Show less is offered for non-ads when topic tuning works for this locale and section, or
        // when the item can be muted. Because && binds tighter than ||, canMute alone is enough,
        // even without tuning.
        if (item.flintAd == null && (FlipboardManager.instance.isTopicLocaleSupported && section.isTopicTuningAvailable() || item.canMute)) {
            sheet.addActionFromRes(
                labelRes = R.string.show_less_like_this,
                iconDrawableRes = R.drawable.ic_show_less_like_this,
                onClick = { showLessLikeThis(activity, item, section, reasonText, overflowLocation) }
            )
            // With divider true, the mute option is an action row whose handler calls this lambda.
            // The lambda mutes the domain and/or the author immediately, logging with
            // layout_overflow_root.
            addMuteOption(activity, sheet, item, true) { muteSourceDomain, shouldMuteAuthor ->
                if (muteSourceDomain) {
                    logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root")
                    FlipboardManager.instance.currentUser.muteSourceDomain(item.sourceDomain)
                }
                if (shouldMuteAuthor) {
                    muteAuthor(item, section, "layout_overflow_root")
                }
            }
        }
        // Pinning needs the config flag, a magazine section, and a user who owns it or is named as
        // a contributor.
        if (ConfigSettingsLoader.getConfig().enableVenetiaMagazineAdvancement && section.isMagazine && section.isContributor(FlipboardManager.instance.currentUser)) {
            val labelRes = if (item.pinned) {
                R.string.item_action_unpin
            } else {
                R.string.item_action_pin
            }
            val iconRes = if (item.pinned) {
                R.drawable.ic_blnc_pinned_filled
            } else {
                R.drawable.ic_blnc_pin
            }
            // The pin or unpin call is chosen from item.pinned at tap time. PinToggleListener then
            // flips item.pinned and updates the section only when the server call succeeds.
            // Unpinning names only the magazine target, not the item.
            sheet.addActionFromRes(
                labelRes = labelRes,
                iconDrawableRes = iconRes,
                onClick = {
                    val pinSuccessful = PinToggleListener(item, section, activity)
                    if (!item.pinned) {
                        FlipboardManager.instance.currentUser.pinMagazineItem(section.meta.magazineTarget, item.id, pinSuccessful)
                    } else {
                        FlipboardManager.instance.currentUser.unpinMagazineItem(section.meta.magazineTarget, pinSuccessful)
                    }
                }
            )

        }

        // Flip and share both need a shareable URL. Flip also dismisses the sheet itself after
        // dispatching.
        if (canFlipboard && item.canShareUrl) {
            sheet.addActionFromRes(
                labelRes = R.string.action_sheet_flip_item_into_magazine,
                iconDrawableRes = R.drawable.ic_blnc_flip,
                onClick = {
                    SocialActionRouter.dispatchInfo(SectionNavArgs(activity, section, overflowLocation), TopicActionInfo.ItemActionInfo(item))
                    sheet.dismiss()
                }
            )
        }
        if (canShare && item.canShareUrl) {
            sheet.addActionFromRes(
                labelRes = R.string.share_button,
                iconDrawableRes = R.drawable.ic_blnc_share,
                onClick = { SocialActionRouter.handleShareInfo(
                    SectionNavArgs(activity, section, overflowLocation),
                    AdOverrideSettings.ItemShareInfo(item, flag = shareShowFlipboard)
                ) }
            )
        }
        // Opens the source URL and logs tap_view_on_web with the item's service and this sheet's
        // nav_from.
        sheet.addActionFromRes(
            labelRes = R.string.view_on_web_popover,
            iconDrawableRes = R.drawable.ic_open_in_new,
            onClick = {
                SocialHelper.openSourceUrl(activity, item)
                val event = UsageEventFactory.create(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_view_on_web,
                    section,
                    item,
                    item.service
                )
                event.set(UsageEvent.CommonEventData.nav_from, overflowLocation)
                event.submit()
            }
        )
        // A null or blank source URL gets no copy row. The URL copied is the one read when the
        // menu is built.
        val itemSourceUrl = item.sourceURL
        val copyableUrl = itemSourceUrl?.nullIfBlank()
        if (copyableUrl != null) {
            sheet.addActionFromRes(
                labelRes = R.string.copy_link_button,
                iconDrawableRes = R.drawable.ic_link,
                onClick = { AppLogger.copyToClipboard(activity, copyableUrl, R.string.copied_link_to_clipboard) }
            )
        }
        // Saving the image goes through ImageSaver.saveWithPermission with the item and section.
        if (item.canSaveImage()) {
            sheet.addActionFromRes(
                labelRes = R.string.save_image_to_device,
                iconDrawableRes = R.drawable.icon_download,
                onClick = { ImageSaver.saveWithPermission(activity, item, section) }
            )
        }
        // The report row leads to showReportOptions, which carries this sheet's nav_from.
        sheet.addActionFromRes(
            labelRes = R.string.flag_inappropriate,
            iconDrawableRes = R.drawable.ic_report,
            onClick = { showReportOptions(activity, item, section, overflowLocation) }
        )
        // Remove needs the user to own or contribute to the section, or to be the item's author.
        // It also needs a magazine or group section where the item has an id.
        val isContributor = section.isContributor(FlipboardManager.instance.currentUser)
        val isSentByCurrentUser = item.isAuthor(FlipboardManager.instance.currentUser)
        val isGroupContent = getRemovalItemId(section, item) != null
        // Example: the author of a post in a group they do not own gets Remove from group but not
        // Promote to cover, since promoting needs contributor rights.
        if ((isContributor || isSentByCurrentUser) && isGroupContent) {
            val actionSheetRemoveFromGroupRes = if (section.isGroup()) {
                R.string.action_sheet_remove_from_group
            } else {
                R.string.action_sheet_remove
            }
            sheet.addActionFromRes(
                labelRes = actionSheetRemoveFromGroupRes,
                iconDrawableRes = R.drawable.ic_remove_circle_outline,
                onClick = {
                    SocialHelper.removeFromMagazine(activity, item, section)
                }
            )
            // Status items are never offered as a cover.
            if (isContributor && !item.isStatus) {
                sheet.addActionFromRes(
                    labelRes = R.string.action_sheet_promote_to_cover,
                    iconDrawableRes = R.drawable.ic_add_photo_alternate,
                    onClick = {
                        SocialHelper.setMagazineCover(
                            item,
                            section,
                            UsageEvent.MethodEventData.overflow_menu,
                            overflowLocation
                        )
                    }
                )
            }
        }
        sheet.show()
    }

    /**
     * Logs the report tap, then lists the report reasons. Each reason's handler gets the item,
     * section and navFrom, so the report it files carries the same context.
     */
    fun showReportOptions(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        val actionSheet = ActionSheet.create(activity)
        // The explanatory header is left out for sponsored sections and ads.
        if (!section.isSponsored() && feedItem.flintAd == null) {
            actionSheet.addHeaderRes(R.string.report_inappropriate_title)
        }
        // Off-topic reporting needs related topics. They become TopicOption pairs, which
        // ReloadSectionsCallback passes to addOffTopicDialog.
        val topics = feedItem.relatedTopics.map { topic -> TopicOption(topic.remoteid, topic.title) }
        if (topics.isNotEmpty()) {
            actionSheet.addActionFromRes(
                labelRes = R.string.less_like_this_off_topic,
                onClick = ReloadSectionsCallback(activity, feedItem, section, navFrom, topics)
            )
        }
        // The paywall reason is hidden when the item is already marked as paywalled.
        if (!feedItem.paywall) {
            actionSheet.addActionFromRes(
                labelRes = R.string.less_like_this_paywall,
                onClick = PaywallFlagHandler(feedItem, section, navFrom)
            )
        }
        actionSheet.addActionFromRes(
            labelRes = R.string.report_content_type_intrusive_ads,
            onClick = IntrusiveAdReportAction(activity, feedItem, section, navFrom)
        )
        actionSheet.addActionFromRes(
            labelRes = R.string.report_content_type_infringement,
            onClick = SectionReportAction(activity, feedItem, section, navFrom)
        )
        actionSheet.addActionFromRes(
            labelRes = R.string.report_content_type_offensive,
            onClick = OffensiveReportAction(activity, feedItem, section, navFrom)
        )
        actionSheet.addActionFromRes(
            labelRes = R.string.report_content_type_explicit,
            onClick = NsfwReportAction(activity, feedItem, section, navFrom)
        )
        actionSheet.addActionFromRes(
            labelRes = R.string.report_content_type_objectionable,
            onClick = ObjectionableReportAction(activity, feedItem, section, navFrom)
        )
        // Cancelling logs an unsuccessful report with no target_id.
        actionSheet.setOnCancelListener {
            logItemUsage(feedItem, section, false, null, navFrom)
        }
        actionSheet.show()
    }

    // Returns the subscription to the current user's feedback events, bound to the activity.
    fun observeFeedbackEvents(activity: FlipboardActivity, contentView: View) =
        FlipboardManager.instance.currentUser.let { user ->
            user.feedbackEvents.stream.bindTo(activity).subscribe(FeedbackEventHandler(contentView, activity, user))
        }

    /**
     * Adds an unfollow row only when one of the current user's sections has the link's remote id;
     * otherwise it adds nothing. The row reads Unfollow until tapped and Follow while selected.
     * Its toggle gets selectedSections and the matched section, and populateSubmitAction unfollows
     * what that set holds on confirm.
     */
    internal fun addUnfollowTopicOption(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        selectedSections: MutableSet<Section>,
        itemTopicSectionLink: FeedSectionLink,
    ) {
        val allSections: List<Section> = FlipboardManager.instance.currentUser.sections
        allSections.firstOrNull { sec -> sec.remoteId == itemTopicSectionLink.remoteid }
            ?.let { currentSection ->
                val titleRes = if (currentSection.isTopic) {
                    // Topic sections show the formatted topic header; other sections show the
                    // link's title as is.
                    itemTopicSectionLink.title.formatTopicHeader()
                } else {
                    itemTopicSectionLink.title
                }

                val topicRow = createTopicDisinterestRow(
                    activity,
                    actionSheet,
                    titleRes,
                    R.string.unfollow_button,
                    R.string.social_button_follow,
                    false,
                    actionButtonClicked = SectionSelectionToggle(selectedSections, currentSection),
                )
                actionSheet.addView(topicRow)
            }
    }

    /**
     * Offers muting the source domain when the item allows it. Otherwise it offers muting the
     * author when enough author data exists, and otherwise nothing. Choices reach onMuteToggled as
     * (domain, author). With divider true they are action rows for the root sheet. With false they
     * are toggle rows that report on every tap, so the confirming sheet holds the last state.
     */
    private fun addMuteOption(activity: FlipboardActivity, actionSheet: ActionSheet, item: FeedItem, divider: Boolean, onMuteToggled: (Boolean, Boolean) -> Unit) {
        if (item.canMute) {
            // The domain row shows the formatted mute string with the item's source domain.
            val topicText = StringFormatter.format(
                activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain)
            )
            if (divider) {
                actionSheet.addAction(
                    title = topicText,
                    iconDrawable = activity.getDrawableCompat(R.drawable.ic_mute),
                    onClick = SecondaryToggleHandler(onMuteToggled)
                )
            } else {
                val topicRow = createTopicDisinterestRow(
                    activity,
                    actionSheet,
                    topicText,
                    R.string.hide_confirm_button,
                    R.string.unmute,
                    false,
                    actionButtonClicked = FirstFlagCallback(onMuteToggled),
                )
                actionSheet.addView(topicRow)
            }
        } else {
            val authorLink = item.authorSectionLink
            val authorName: String?
            val shouldMuteAuthor: Boolean
            // The item's own author fields are checked first and its author link second. Either
            // source needs a display name, a service, and a username or user id.
            if (item.authorDisplayName != null && item.service != null && (item.authorUsername != null || item.userid != null)) {
                authorName = item.authorDisplayName
                shouldMuteAuthor = true
            } else if (authorLink?.authorDisplayName != null && authorLink.service != null && (authorLink.authorUsername != null || authorLink.userID != null)) {
                authorName = authorLink.authorDisplayName
                shouldMuteAuthor = true
            } else {
                authorName = null
                shouldMuteAuthor = false
            }
            if (shouldMuteAuthor) {
                // The domain-mute string is reused with the author name as its argument.
                val topicText = activity.getString(R.string.less_like_this_mute_domain, authorName)
                if (divider) {
                    actionSheet.addAction(
                        title = topicText,
                        iconDrawable = activity.getDrawableCompat(R.drawable.ic_mute),
                        onClick = SelectionFalseTrueCallback(onMuteToggled)
                    )
                } else {
                    val topicRow = createTopicDisinterestRow(
                        activity,
                        actionSheet,
                        topicText,
                        R.string.hide_confirm_button,
                        R.string.unmute,
                        false,
                        actionButtonClicked = SecondFlagCallback(onMuteToggled),
                    )
                    actionSheet.addView(topicRow)
                }
            }
        }
    }

    /**
     * Mutes the item's author and unfollows that author's followed profile section. It then logs
     * mute_profile with navFrom.
     */
    private fun muteAuthor(
        item: FeedItem,
        section: Section,
        navFrom: String?
    ) {
        // A link is built from the item's own fields when it has a service and a username or user
        // id. Otherwise the item's author link is used, and with neither, nothing is muted or
        // logged.
        val authorLink: FeedSectionLink? = if (item.service != null && (item.authorUsername != null || item.userid != null)) {
            FeedSectionLink().also { link ->
                link.userID = item.userid
                link.username = item.authorUsername
                link.title = item.authorDisplayName
                link.service = item.service
            }
        } else {
            item.authorSectionLink
        }
        if (authorLink != null) {
            FlipboardManager.instance.currentUser.muteLinkAuthor(authorLink)
            // If the muted author's profile section is followed, it is passed to
            // unfollowSectionSimple with the same true flag used for sections chosen under the
            // unfollow button.
            if (authorLink.userID != null) {
                FlipboardManager.instance.currentUser.findSection(Section.profileSectionId(authorLink.userID))?.let {
                    if (it.isFollowing()) {
                        FlipboardManager.instance.currentUser.unfollowSectionSimple(it, true, navFrom, null, null)
                    }
                }
            }
            // mute_profile is logged only when a link was found and muted.
            logShowLess(item, section, true, "mute_profile", null, navFrom)
        }
    }

    /**
     * Adds one Show less row per related topic that is not already among displayedSectionLinks.
     * Its action button adds or removes the topic in selectedTopics. Its mute button, shown only
     * on internal builds with subsection selection enabled, does the same for topicsToMute.
     */
    private fun addRelatedTopicOptions(activity: FlipboardActivity, actionSheet: ActionSheet, item: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, topicsToMute: MutableSet<FeedSectionLink>, displayedSectionLinks: List<FeedSectionLink>, isSubsectionSelectionEnabled: Boolean) {
        // Matching is by remote id. Example: related topics a, b and c with a already displayed
        // give rows for b and c.
        val itemsTopicsMinusExpectedTopics = item.relatedTopics.filterNot { relatedTopic ->
            displayedSectionLinks.any { displayedTopic ->
                relatedTopic.remoteid == displayedTopic.remoteid
            }
        }
        itemsTopicsMinusExpectedTopics.forEach { topic: FeedSectionLink ->
                val topicRow = createTopicDisinterestRow(
                    activity,
                    actionSheet,
                    topic.title.formatTopicHeader(),
                    R.string.tune_show_less,
                    R.string.undo_button,
                    isSubsectionSelectionEnabled,
                    actionButtonClicked = FeedLinkSetToggleCallback(selectedTopics, topic),
                    onSubsectionSelect = FeedLinkSetToggleAltCallback(topicsToMute, topic),
                )
                actionSheet.addView(topicRow)

            }
    }

    /**
     * Logs the show-less tap. Custom feeds with the feature flag on are handed to
     * CustomFeedTuningPresenter. Otherwise a sheet is built that holds only the mute option when
     * topic tuning is unavailable, or the full topic options when it is.
     */
    fun showLessLikeThis(
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        reasonText: CharSequence?,
        navFrom: String
    ) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        // The custom-feed path builds no sheet and sets no cancel logging here.
        if (section.isCustomFeed() && FeatureFlagsSettingsFragment.isCustomFeedsEnabled()) {
            CustomFeedTuningPresenter.start(activity, feedItem, section, navFrom)
        } else {
            val actionSheet = ActionSheet.create(activity)
            reasonText?.let {
                actionSheet.addInfoHeader(it)
            }
            // Without tuning for this locale or section, only the mute row is offered.
            if (!FlipboardManager.instance.isTopicLocaleSupported || !section.isTopicTuningAvailable()) {
                // The Refs carry the last toggle state from the mute row to the confirm button,
                // which reads them when pressed.
                val isMuteDomain = Ref.BooleanRef()
                val isMuteAuthor = Ref.BooleanRef()
                addMuteOption(activity, actionSheet, feedItem, false) { muteDomain, muteAuthor ->
                    isMuteDomain.element = muteDomain
                    isMuteAuthor.element = muteAuthor
                }
                actionSheet.setConfirmButton { view ->
                    onLessLikeThisApply(isMuteDomain, feedItem, section, navFrom, isMuteAuthor, actionSheet, view)
                }
            } else {
                addLessLikeThisOptions(actionSheet, activity, feedItem, section, navFrom)
            }
            actionSheet.setOnCancelListener { logShowLessCancel(feedItem, section, navFrom, it) }
            actionSheet.show()
        }
    }

    /**
     * Applies only what is toggled on: a domain mute, logged as mute_domain, and/or an author
     * mute. It then dismisses; with nothing toggled it just dismisses and logs nothing.
     */
    private fun onLessLikeThisApply(isMuteDomain: Ref.BooleanRef, feedItem: FeedItem, section: Section, navFrom: String, isMuteAuthor: Ref.BooleanRef, actionSheet: ActionSheet, view: View) {
        if (isMuteDomain.element) {
            logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
        }
        if (isMuteAuthor.element) {
            muteAuthor(feedItem, section, navFrom)
        }
        actionSheet.dismiss()
    }

    /**
     * Cancelling is logged as method show_less with success 0 and no target.
     */
    private fun logShowLessCancel(feedItem: FeedItem, section: Section, navFrom: String, dialog: DialogInterface) {
        logShowLess(feedItem, section, false, "show_less", null, navFrom)
    }

    /**
     * Keeps the topic sheet's choices in shared sets and Refs, fills the sheet on one of three
     * paths, and sets the confirm button. That button passes every collected choice to
     * populateSubmitAction.
     */
    private fun addLessLikeThisOptions(
        actionSheet: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String
    ) {
        val selectedSubsections = mutableSetOf<FeedSectionLink>()
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        val followedSections = mutableSetOf<Section>()
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        val isMuteAuthor = Ref.BooleanRef()
        val isMuteDomain = Ref.BooleanRef()
        // -1 means no board version is known. Both populateLessLikeThisOptions and
        // populateSubmitAction treat the item as being in a board only after a handler replaces it
        // and matchedBoardId is set.
        val boardVersion = Ref.IntRef()
        boardVersion.element = -1
        var isBoard = false
        var board: FeedSectionLink? = null
        val itemTopics: List<FeedSectionLink>? = feedItem.reason?.sectionLinks
        val displayedSectionLinks: List<FeedSectionLink>

        // isBoard is true when any reason link has feedType topic. The board-loading path below
        // also needs a board link.
        if (itemTopics != null && itemTopics.any { it.feedType == "topic" }) {
            isBoard = true
        }

        // The first board link is kept apart. All other links are those the reason already shows,
        // which the related-topic rows skip.
        if (itemTopics != null) {
            board = itemTopics.firstOrNull { it.feedType == "board" }
            displayedSectionLinks = itemTopics.filter { it.feedType != "board" }
        } else {
            displayedSectionLinks = emptyList()
        }
        val expectedBoard = board
        val matchedBoardId = Ref.ObjectRef<String>()
        // Without both a board link and a topic link, internal builds load the section's board
        // info while the sheet shows loading. Loading clears when the request ends. Other builds
        // add the default options at once, with subsection selection off.
        if (expectedBoard == null || !isBoard) {
            if (FlipboardManager.instance.isInternalBuild) {
                actionSheet.setLoading(true)
                FlipboardManager.instance.apiClient.flapNetwork.getBoardInfo(section.boardId).subscribeOnIo()
                    .observeOnComputation()
                    .doOnNext(
                        BoardsLoadHandler(
                            actionSheet,
                            matchedBoardId,
                            section,
                            boardVersion,
                            displayedSectionLinks,
                            activity,
                            feedItem,
                            selectedTopics,
                            topicsToMute,
                            followedSections,
                            isMuteDomain,
                            isMuteAuthor
                        )
                    )
                    .unsubscribeOn(Schedulers.io())
                    .doFinally { dismissLoading(actionSheet) }
                    .subscribe(LoggingDisposableObserver())
            } else {
                addDefaultLessLikeOptions(displayedSectionLinks, activity, actionSheet, feedItem, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor, false)
            }
        } else {
            // With both links present, all boards are loaded. BoardSubscriptionHandler gets the
            // shared Refs and sets.
            actionSheet.setLoading(true)
            FlipboardManager.instance.apiClient.flapNetwork.getAllBoards().subscribeOnIo()
                .observeOnComputation()
                .doOnNext(
                    BoardSubscriptionHandler(
                        actionSheet,
                        boardVersion,
                        matchedBoardId,
                        displayedSectionLinks,
                        expectedBoard,
                        activity,
                        followedSections,
                        selectedSubsections
                    )
                )
                .unsubscribeOn(Schedulers.io())
                .doFinally {
                    // doFinally runs after success or failure, so the related-topic and mute rows
                    // are always added once the load ends.
                    populateLessLikeThisOptions(
                        actionSheet,
                        activity,
                        feedItem,
                        selectedTopics,
                        topicsToMute,
                        displayedSectionLinks,
                        boardVersion,
                        matchedBoardId,
                        isMuteDomain,
                        isMuteAuthor
                    )
                }
                .subscribe(LoggingDisposableObserver())
        }
        // The confirm button is set before any load finishes. Pressing it early submits whatever
        // the Refs and sets hold at that moment.
        actionSheet.setConfirmButton { view ->
            populateSubmitAction(
                matchedBoardId,
                boardVersion,
                selectedSubsections,
                topicsToMute,
                followedSections,
                selectedTopics,
                feedItem,
                section,
                navFrom,
                isMuteDomain,
                isMuteAuthor,
                actionSheet,
                view
            )
        }
    }

    /**
     * Adds, in order, an unfollow row for each displayed link the user follows, the remaining
     * related topics, and the mute option. Each is wired to the shared sets and Refs.
     */
    internal fun addDefaultLessLikeOptions(
        displayedSectionLinks: List<FeedSectionLink>,
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        item: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef,
        isSubsectionSelectionEnabled: Boolean
    ) {
        displayedSectionLinks.forEach { link ->
            addUnfollowTopicOption(activity, actionSheet, followedSections, link)
        }
        addRelatedTopicOptions(activity, actionSheet, item, selectedTopics, topicsToMute, displayedSectionLinks, isSubsectionSelectionEnabled)
        addMuteOption(activity, actionSheet, item, false) { muteSourceDomain, shouldMuteAuthor ->
            isMuteDomain.element = muteSourceDomain
            isMuteAuthor.element = shouldMuteAuthor
        }
    }

    /**
     * Clears the loading state, then adds the related topics and the mute option.
     */
    private fun populateLessLikeThisOptions(
        actionSheet: ActionSheet,
        activity: FlipboardActivity,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        displayedSectionLinks: List<FeedSectionLink>,
        boardVersion: Ref.IntRef,
        matchedBoardId: Ref.ObjectRef<String>,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef
    ) {
        actionSheet.setLoading(false)
        // Topic mute buttons are enabled only when a board version and a board id were both
        // matched.
        val isBoardOption = boardVersion.element != -1 && matchedBoardId.element != null
        addRelatedTopicOptions(activity, actionSheet, feedItem, selectedTopics, topicsToMute, displayedSectionLinks, isBoardOption)
        addMuteOption(activity, actionSheet, feedItem, false) { muteDomain, muteAuthor ->
            isMuteDomain.element = muteDomain
            isMuteAuthor.element = muteAuthor
        }
    }

    private fun dismissLoading(actionSheet: ActionSheet) {
        actionSheet.setLoading(false)
    }

    /**
     * Applies every choice from the topic sheet, posts a DISINTEREST feedback event, and dismisses
     * the sheet.
     */
    private fun populateSubmitAction(
        matchedBoardId: Ref.ObjectRef<String>,
        boardVersion: Ref.IntRef,
        selectedSubsections: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        selectedTopics: MutableSet<FeedSectionLink>,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        isMuteDomain: Ref.BooleanRef,
        isMuteAuthor: Ref.BooleanRef,
        actionSheet: ActionSheet,
        view: View
    ) {
        val currentBoardId = matchedBoardId.element
        // Board edits need a matched board and version. They are sent only when something is to be
        // removed or excluded.
        if (boardVersion.element != -1 && currentBoardId != null) {
            // Remote ids of subsections to drop and topics to exclude, sent together with the
            // board version.
            val idsToRemove = selectedSubsections.map { it.remoteid }
            val idsToMute = topicsToMute.map { it.remoteid }

            if (idsToRemove.isNotEmpty() || idsToMute.isNotEmpty()) {
                FlipboardManager.instance.apiClient.flapNetwork
                    .updateBoardRemoveSectionsAndAddExclusions(currentBoardId, idsToRemove, idsToMute, boardVersion.element)
                    .subscribeOnIo()
                    .subscribe(LoggingDisposableObserver())
            }
        }
        // Each section chosen under an unfollow row is unfollowed with its partner id.
        followedSections.forEach { followedSection ->
            FlipboardManager.instance.currentUser.unfollowSectionSimple(
                followedSection,
                true,
                navFrom,
                followedSection.partnerId,
                null
            )
        }
        // One negative preference per selected topic, stamped with the current time and the
        // section's remote id.
        selectedTopics.forEach { sectionLink ->
            FlipboardManager.instance.apiClient.flapNetwork
                .negativePreferences("topic", sectionLink.remoteid, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOnIo()
                .subscribe(LoggingDisposableObserver())
        }
        // For topics a and b the target is "a,b". With none it is empty, so success is 0 and
        // logShowLess omits target_id.
        val notInterestingIds = selectedTopics.joinToString(",") { it.remoteid }
        logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", notInterestingIds, navFrom)
        if (isMuteDomain.element) {
            logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
            FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
        }
        if (isMuteAuthor.element) {
            muteAuthor(feedItem, section, navFrom)
        }
        // The item's URL is always sent as a negative preference, so confirming an empty sheet
        // still records disinterest.
        FlipboardManager.instance.apiClient.flapNetwork
            .negativePreferences("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
            .subscribeOn(Schedulers.io())
            .subscribe(LoggingDisposableObserver())
        // Posted on every confirm, whatever was selected.
        FlipboardManager.instance.currentUser.feedbackEvents.post(
            SocialService.FeedbackEvent(SocialService.FeedbackReason.DISINTEREST, feedItem)
        )
        actionSheet.dismiss()
    }

    /**
     * Inflates a row that shows topic, with an action button that toggles on each tap (see
     * onTopicSelectClick). The caller adds the returned view to the sheet.
     */
    fun createTopicDisinterestRow(
        activity: FlipboardActivity,
        actionSheet: ActionSheet,
        topic: CharSequence,
        @StringRes step2ButtonResId: Int,
        @StringRes endButtonResId: Int,
        showMuteButton: Boolean = false,
        actionButtonClicked: (Boolean) -> Unit,
        onSubsectionSelect: ((Boolean) -> Unit)? = null
    ): View {
        val customView = actionSheet.inflateLayout(R.layout.item_action_topic_disinterest_submenu_list_item)
        // The !! assumes the layout defines these ids; a missing view throws here.
        val nameTextView = customView.findViewById<TextView>(R.id.topic_name)!!
        nameTextView.text = topic

        val muteButton = customView.findViewById<TextView>(R.id.item_action_topic_disinterest_topic_mute)!!
        // The mute button is shown only on internal builds when showMuteButton is true, and it
        // forwards its toggles to onSubsectionSelect.
        if (FlipboardManager.instance.isInternalBuild && showMuteButton) {
            muteButton.setOnClickListener { onMuteToggleClick(muteButton, activity, onSubsectionSelect, it) }
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }

        val actionButton = customView.findViewById<TextView>(R.id.topic_select)!!
        // The button starts with step2ButtonResId, matching the unselected state.
        actionButton.setText(step2ButtonResId)
        actionButton.setOnClickListener { view ->
            onTopicSelectClick(customView, nameTextView, activity, actionButton, endButtonResId, step2ButtonResId, actionButtonClicked, view)
        }
        return customView
    }

    /**
     * Returns the item's reason as linkified text, or null when there is nothing to show.
     */
    fun buildReasonText(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String
    ): CharSequence? {
        // Sponsored sections and ads never get a reason line.
        val shouldIgnore = section.isSponsored() || item.flintAd != null
        if (!shouldIgnore) {
            // The item's reason takes priority, and the section's meta reason is the fallback.
            val itemReason = item.reason ?: section.meta.reason
            if (itemReason != null) {
                // A reason without text yields null even when it has links.
                val minimalText = itemReason.text ?: return null
                // mapNotNull drops links that toValidSectionLink cannot convert. A reason with no
                // links passes null on, and the text is linkified without any. Each remaining link
                // opens through ValidSectionLinkHandler with navFrom.
                val validSectionLinks = itemReason.sectionLinks?.mapNotNull { it.toValidSectionLink() }

                return minimalText.linkifyText(
                    validSectionLinks,
                    activity.resolveAttrData(R.attr.textPrimary),
                    null,
                    true,
                    clickListener = ValidSectionLinkHandler(activity, navFrom)
                )
            }
        }
        return null
    }

    /**
     * Submits an item/show_less event with success as 1 or 0, the method name, and nav_from.
     */
    fun logShowLess(
        feedItem: FeedItem,
        section: Section,
        success: Boolean,
        method: String,
        targetId: String?,
        navFrom: String?
    ) {
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // An empty target, such as the join of no topics, is left out rather than sent blank.
        if (!targetId.isNullOrEmpty()) {
            event.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        event.submit()
    }

    /**
     * Ignores the tapped row and reports an author mute as (domain false, author true).
     */
    private class SelectionFalseTrueCallback(private val callback: (Boolean, Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
        override fun invoke(holder: ActionListItemHolder) {
            callback(false, true)
        }
    }

    /**
     * Forwards a toggle as the domain flag, with author false.
     */
    private class FirstFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
            callback(checked, false)
        }
    }

    /**
     * Forwards a toggle as the author flag, with domain false.
     */
    private class SecondFlagCallback(
        private val callback: (Boolean, Boolean) -> Unit
    ) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
            callback(false, checked)
        }
    }

    /**
     * Adds the link to the set when checked and removes it when unchecked. Because it is a set,
     * repeated adds or removes change nothing.
     */
    private class FeedLinkSetToggleCallback(
        private val links: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
            if (checked) {
                links.add(link)
            } else {
                links.remove(link)
            }
        }
    }

    /**
     * Same add and remove behaviour; addRelatedTopicOptions wires it to the topicsToMute set.
     */
    private class FeedLinkSetToggleAltCallback(
        private val links: MutableSet<FeedSectionLink>,
        private val link: FeedSectionLink
    ) : (Boolean) -> Unit {
        override fun invoke(checked: Boolean) {
            if (checked) {
                links.add(link)
            } else {
                links.remove(link)
            }
        }
    }

    /**
     * Opens the off-topic sheet for the topics captured when the report sheet was built.
     */
    private class ReloadSectionsCallback(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val topics: List<TopicOption>
    ) : (ActionListItemHolder) -> Unit {
        override fun invoke(holder: ActionListItemHolder) {
            addOffTopicDialog(activity, item, section, navFrom, topics)
        }
    }

    /**
     * Updates local pin state only once the server call has succeeded.
     */
    private class PinToggleListener(
        private val item: FeedItem,
        private val section: Section,
        private val activity: FlipboardActivity
    ) : SocialService.ActionCallback {
        /**
         * Flips item.pinned, records the item as the section's pinned item or clears it, and picks
         * the toast from the new value.
         */
        override fun onSuccess() {
            item.pinned = !item.pinned
            if (item.pinned) {
                section.setPinnedItemId(item.id)
            } else {
                section.clearPinnedItem()
            }
            AppLogger.showToast(activity, if (item.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
        }

        /**
         * On failure the item and section stay as they were, and only an error toast is shown.
         */
        override fun onFailure() {
            AppLogger.showToast(activity, R.string.something_wrong_error_message)
        }
    }
}
