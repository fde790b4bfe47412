package flipboard.util

import android.content.Intent
import android.view.View
import ads.IntentFactory
import app.boards.recordMagazineEdit
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import com.flipboard.flip.ItemFlipPresenter
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.toolbox.usage.UsageEvent
import messages.AppLogger
import usage.UsageEventFactory

/**
 * The social actions on items and sections: report, like, share, flip into a magazine, and, for the
 * contributors of a magazine, remove an item or make it the cover.
 */
object SocialHelper {
    /** Logs the outcome of social requests. */
    @JvmField
    val socialLogger = Logger("social", false)

    object FlagDialogs {
        /**
         * Asks the user to confirm reporting item for reason (a flag type such as "nsfw"). On confirm
         * the item is flagged, and its source hidden when hideSource is set; onConfirmed or
         * onDismissed hears which way the dialog ended.
         */
        @JvmStatic
        fun showFlagItemDialog(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            reason: String,
            hideSource: Boolean,
            onConfirmed: View.OnClickListener?,
            onDismissed: View.OnClickListener?,
        ) {
            val dialog = AlertDialogFragment()
            dialog.setTitle(R.string.flag_item_alert_title)
            dialog.setMessage(R.string.flag_item_alert_message)
            dialog.setPositiveButton(R.string.flag_inappropriate)
            dialog.setNegativeButton(R.string.cancel_button)
            dialog.setCallback(FlagItemDialogCallback(hideSource, item, section, reason, onConfirmed, onDismissed))
            dialog.show(activity, "flag_item")
        }
    }

    /**
     * Reports an action taken on social content: [event] is the action's name, with the content's
     * address and that of the reply or child item it was taken on.
     */
    @JvmStatic
    fun launchAction(event: String?, contentUrl: String?, childContentUrl: String?) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.social)
            .set(UsageEvent.CommonEventData.type, event)
            .set(UsageEvent.CommonEventData.url, contentUrl)
            .set(UsageEvent.CommonEventData.target_id, childContentUrl)
            .submit()
    }

    /** Opens the item's original page in the browser. */
    @JvmStatic
    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem) {
        IntentFactory.openUrl(activity, item.title, item.sourceURL, null)
    }

    /**
     * Removes item from the magazine (or group) of section. On success the item is hidden from the
     * feeds and the user's flip count goes down; a failure is told to the user.
     */
    @JvmStatic
    fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        val user = FlipboardManager.instance.currentUser
        FlipboardManager.instance.apiClient.flapNetwork
            .removeItemFromMagazine(section.meta.magazineTarget ?: section.remoteId, item.id, item.sourceURL)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                if (response.success) {
                    user.hideEvents.post(SocialService.HiddenItemEvent(item, R.string.hidden_item_text_removed))
                    user.updateLocalFlipCount(false)
                } else {
                    AppLogger.showToast(activity, R.string.something_wrong_error_message)
                }
            }
            .doOnError { AppLogger.showToast(activity, R.string.something_wrong_error_message) }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Makes item the cover of the magazine of section; the edit is logged with its outcome (1 or 0).
     */
    @JvmStatic
    fun setMagazineCover(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        FlipboardManager.instance.apiClient.flapNetwork
            .setMagazineCoverItem(section.meta.magazineTarget ?: section.remoteId, item.id)
            .subscribeOnIo()
            .doOnNext { recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, method, navFrom, if (it.success) 1 else 0) }
            .doOnError { recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, method, navFrom, 0) }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Opens the flip composer to reflip item into one of the user's magazines, or, with another
     * service than "flipboard", to repost it on that service.
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, serviceId: String, section: Section?, item: FeedItem, navFrom: String, topicName: String?, isPromotedItem: Boolean) {
        val flipAttribution = item.flipAttributionItem
        activity.startActivity(
            ItemFlipPresenter.reflipIntent(
                activity, section, item, isPromotedItem,
                referenceLink = item.sourceURL,
                targetServiceId = serviceId,
                skipMagazineSelection = false,
                itemThumbnail = item.availableImage?.smallestAvailableUrl,
                itemTitle = item.title,
                flipAttributionAvatar = flipAttribution?.authorImage?.smallestAvailableUrl,
                flipAttributionName = flipAttribution?.authorDisplayName,
                itemAttributionName = item.authorDisplayName,
                itemType = item.type,
                itemText = item.plainText ?: item.text,
                itemSocialId = item.socialActivityId,
                service = item.service,
                dateCreated = item.dateCreated,
                navFrom = navFrom,
            )
        )
    }

    /** Flips section into one of the user's magazines, by its share link. */
    @JvmStatic
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        FlipboardManager.instance.apiClient.shareSection(activity, section.remoteId, section.title, section.imageUrl, false, null)
            .observeOnMain()
            .doOnNext { (url, _) -> openFlipComposer(activity, url, section, navFrom) }
            .subscribe(LoggingDisposableObserver())
    }

    /** Flips the page at url into one of the user's magazines. */
    @JvmStatic
    fun flipUrl(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        openFlipComposer(activity, url, section, navFrom)
    }

    private fun openFlipComposer(activity: FlipboardActivity, url: String?, section: Section?, navFrom: String) {
        if (url.isNullOrBlank()) {
            AppLogger.showToast(activity, R.string.flip_error_generic)
            return
        }
        activity.startActivity(ItemFlipPresenter.shareTextIntent(activity, url, section, navFrom, null))
    }

    /**
     * Likes item, or takes back the like when it is liked; the request reverts the state if it
     * fails, and the user hears of the failure.
     */
    @JvmStatic
    fun likeItemInSection(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, view: View?, isPromotedItem: Boolean) {
        val socialId = item.socialActivityId ?: return
        FlipboardManager.instance.apiClient.setItemLiked(item, section, socialId, !item.isLiked, navFrom, isPromotedItem)
            .observeOnMain()
            .doOnError { AppLogger.showToast(activity, R.string.something_wrong_error_message) }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Shares the item's page through the system share sheet; with showFlip the sheet also offers
     * flipping it into a magazine. The share is logged with type as its method.
     */
    @JvmStatic
    fun showShareSheet(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, type: String?, showFlip: Boolean, isPromotedItem: Boolean) {
        val url = item.sourceURL
        if (url.isNullOrBlank()) {
            AppLogger.showToast(activity, R.string.share_error_generic)
            return
        }
        val event = UsageEventFactory.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        event.set(UsageEvent.CommonEventData.method, type)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (isPromotedItem) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }
        event.submit()
        val flipIntent = if (showFlip) {
            ItemFlipPresenter.shareTextIntent(activity, url, section, navFrom, null)
        } else {
            null
        }
        startShareChooser(activity, item.title, url, flipIntent)
    }

    /** The share sheet for an item of a feed; [origin] is logged as the share's method. */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, origin: String?, position: Int, layoutType: String?, sourceItem: FeedItem?) =
        showShareSheet(activity, item, section, navFrom, origin, false, false)

    /** Shares a bare link through the system share sheet. */
    @JvmStatic
    fun shareLink(activity: FlipboardActivity, link: String, navFrom: String, origin: String?, position: Int) =
        shareText(activity, null, link, null)

    /** Likes item, or takes back its like: [likeItemInSection] with no view tapped. */
    @JvmStatic
    fun toggleLike(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, position: Int, sourceItem: FeedItem?, origin: String?) =
        likeItemInSection(activity, section, item, navFrom, null, false)

    /** Opens the flip composer for item (the reflip of [shareItem]). */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, title: String?, section: Section?, item: FeedItem, navFrom: String, position: Int, layoutType: String?,
                 description: String?, sourceItem: FeedItem? = null, origin: String? = null) =
        shareItem(activity, "flipboard", section, item, navFrom, null, false)

    /** Opens the flip composer for a bare link. */
    @JvmStatic
    fun flipLink(activity: FlipboardActivity, link: String, navFrom: String, description: String?) = flipUrl(activity, link, null, navFrom)

    /** Opens the flip composer for item from its section. */
    @JvmStatic
    fun flipSectionItem(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String) =
        shareItem(activity, "flipboard", section, item, navFrom, null, false)

    /** Shares the share link of section through the system share sheet. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, type: String?) {
        FlipboardManager.instance.apiClient.shareSection(activity, section.remoteId, section.title, section.imageUrl, false, null)
            .observeOnMain()
            .doOnNext { (url, _) ->
                if (url != null) {
                    startShareChooser(activity, section.title, url, null)
                } else {
                    AppLogger.showToast(activity, R.string.share_error_generic)
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Sends the invitation to contribute to the magazine title (link url) through the system share
     * sheet, signed with accountName.
     */
    @JvmStatic
    fun shareInvitation(activity: FlipboardActivity, accountName: String, title: String, url: String?, shortUrl: String?, remoteId: String, description: String?, navFrom: String) {
        val link = shortUrl ?: url
        if (link == null) {
            AppLogger.showToast(activity, R.string.share_error_generic)
            return
        }
        val text = activity.getString(R.string.invite_contributors_message_format, accountName, title, link)
        startShareChooser(activity, title, text, null)
    }

    /** The share sheet for an item (the comments screen header's share button). */
    @JvmStatic
    fun share(item: FeedItem, activity: FlipboardActivity, section: Section?, navFrom: String) =
        showShareSheet(activity, item, section, navFrom, null, false, false)

    /**
     * The actions on a comment shown with an item, listed over the running activity: copy its text,
     * and, when it was posted in one of the user's magazines ([userMagazineTarget]), remove it from
     * that magazine on the server (its row then leaves the feeds).
     */
    @JvmStatic
    fun showCommentaryActions(commentary: String?, commentaryText: String?, userMagazineTarget: String?) {
        var activity: FlipboardActivity? = null
        FlipboardActivity.forEachInstance(FlipboardActivity::class.java) { if (it.isRunning) activity = it }
        val host = activity ?: return
        val user = FlipboardManager.instance.currentUser
        val magazine = userMagazineTarget?.let { user.findMagazine(it) }
        val actions = ArrayList<Pair<Int, () -> Unit>>()
        if (commentaryText != null) {
            actions += R.string.copy_button to { AppLogger.copyToClipboard(host, commentaryText, R.string.copied_to_clipboard) }
        }
        if (commentary != null && magazine != null) {
            actions += R.string.remove_button to {
                FlipboardManager.instance.apiClient.flapNetwork
                    .removeItemFromMagazine(magazine.magazineTarget, commentary, null)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.success) user.itemEvents.post(SocialService.ItemRemoved(commentary))
                        else AppLogger.showToast(host, R.string.something_wrong_error_message)
                    }
                    .doOnError { AppLogger.showToast(host, R.string.something_wrong_error_message) }
                    .subscribe(LoggingDisposableObserver())
            }
        }
        if (actions.isEmpty()) return
        androidx.appcompat.app.AlertDialog.Builder(host)
            .setItems(actions.map { host.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    /** Someone else's Flipboard comment, seen by a signed-in user: its author may be blocked and it may be reported. */
    @JvmStatic
    fun isEligibleComment(comment: Commentary): Boolean {
        val user = FlipboardManager.instance.currentUser
        return !user.isAnonymous && "flipboard" == (comment.service ?: "flipboard") && comment.userid != user.uid
    }

    /** A Flipboard comment and a signed-in user: votes are possible. */
    @JvmStatic
    fun isLoggedInFlipboardComment(comment: Commentary): Boolean =
        !FlipboardManager.instance.currentUser.isAnonymous && "flipboard" == (comment.service ?: "flipboard")

    /** Asks a signed-out user to sign in to vote; agreeing opens the login screen. */
    @JvmStatic
    fun showVoteLoginPrompt(activity: FlipboardActivity) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.vote_login_prompt_title)
        dialog.setMessage(R.string.vote_login_prompt_message)
        dialog.setPositiveButton(R.string.account_login_button)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                AccountLoginActivity.startLoginFlow(activity, "vote_comment") {}
            }
        })
        dialog.show(activity, "vote_login")
    }

    /**
     * Votes on comment (up, down, or none to take a vote back); onSuccess or onFailure runs on the
     * main thread with the outcome.
     */
    @JvmStatic
    fun voteOnComment(comment: Commentary, activity: FlipboardActivity, vote: Commentary.CommentVote, onFailure: () -> Unit, onSuccess: () -> Unit) {
        val value = when (vote) {
            Commentary.CommentVote.UP -> "up"
            Commentary.CommentVote.DOWN -> "down"
            Commentary.CommentVote.NONE -> "none"
        }
        FlipboardManager.instance.apiClient.flapNetwork.voteComment(comment.id, value)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { if (it.success) onSuccess() else onFailure() }
            .doOnError { onFailure() }
            .subscribe(LoggingDisposableObserver())
    }

    /** Hears that a comment was reported. */
    fun interface OnCommentFlaggedListener {
        fun onCommentFlagged()
    }

    /**
     * Asks the user to confirm, then reports comment as inappropriate; listener hears a success. The
     * request ends when view goes away.
     */
    @JvmStatic
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, fragmentManager: FragmentManager,
                    listener: OnCommentFlaggedListener, view: View) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(R.string.flag_comment_alert_title)
        dialog.setMessage(R.string.flag_comment_alert_message)
        dialog.setPositiveButton(R.string.flag_inappropriate)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                FlipboardManager.instance.apiClient.flagComment(section, item, comment.id, comment.userid, "inappropriate")
                    .observeOnMain()
                    .bindView(view)
                    .doOnNext { response ->
                        if (response.success) {
                            listener.onCommentFlagged()
                        } else {
                            socialLogger.warn("failed to flag comment %s", comment.id)
                        }
                    }
                    .subscribe(LoggingDisposableObserver())
            }
        })
        dialog.show(fragmentManager, "flag_comment")
    }

    private fun startShareChooser(activity: FlipboardActivity, subject: String?, text: String, extraIntent: Intent?) =
        shareText(activity, subject, text, extraIntent)

    /** Offers [text] (with [subject]) to the apps that can send text, [extraIntent] first when given. */
    fun shareText(activity: android.content.Context, subject: String?, text: String, extraIntent: Intent?) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, activity.getString(R.string.share_button))
        if (extraIntent != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(extraIntent))
        }
        activity.startActivity(chooser)
    }
}
