/*
 * Puts magazine and board actions behind action sheets and confirm dialogs, and logs usage events
 * for each step. The usual path is showSectionMenu, then showMagazineSettingsMenu for owned
 * magazines, then a leaf action: showPrivacyToggle, resetCover or showDeleteMagazineDialog, which
 * ends in removeMagazine. Adding to and removing from home goes through addSectionMenuItems and
 * subscribeWithLoadingAndLog. Network work is built as RxJava Observables that are subscribed on
 * IO, observed on the computation or main thread, and ended with a LoggingDisposableObserver.
 * Results update the current user held by FlipboardManager.instance and are reported through
 * recordMagazineEdit with success set to 1 or 0. Loading dialogs are shown before a request starts
 * and are dismissed in doFinally, so they close on success and on error.
 */
package app.boards

import android.util.Log
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.AdOverrideSettings
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.io.Favorites
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import flipboard.service.FlapResponseException
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardRequestService
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.FeedRefresher.refreshSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.launch
import app.dialogs.ConfirmDialog
import app.dialogs.ConfirmDialogListener
import app.dialogs.LoadingDialog
import ads.ActionSheet
import ads.IntentFactory
import messages.AppLogger
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver
import app.rx.ValueHolder
import app.rx.bindTo
import app.util2.observeOnMain
import usage.UsageEventFactory
import settings.FeatureFlagsSettingsFragment
import gallenex.ui.GalleNexPresenter
import com.flipboard.customFeed.CustomFeedPresenter
import java.util.Locale

/**
 * Top-level handle on the string resource for the magazine edit-description text.
 */
val editDescriptionRes: Int = R.string.magazine_editing_edit_description

/**
 * Shared reporter for every edit path here (privacy, cover, delete, add to home, remove from
 * home). success is always 1 for a success and 0 for a failure in this file. method may be null.
 */
fun recordMagazineEdit(section: Section, subtype: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, subtype)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
}

/**
 * When topics is non-null, their remote ids are joined with commas into target_id. For example,
 * ids "a" and "b" give "a,b", and an empty list gives an empty string. A null topics leaves
 * target_id unset.
 */
fun trackEditTapped(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
    val usageEvent = UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
    usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
    topics?.let {
        usageEvent.set(UsageEvent.CommonEventData.target_id, topics.joinToString(",") { it.remoteid })
    }
    usageEvent.submit()
}

/**
 * number_items leaves out section-cover items. For example, 10 items of which one is the cover are
 * logged as 9.
 */
fun logMagazineView(section: Section) {
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.sectionType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, section.items.filterNot(FeedItem::isSectionCover).size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Entries appear in the order they are added: edit (owner only), then share, then the common home
 * and delete items.
 */
fun showSectionMenu(activity: FlipboardActivity, section: Section, showShare: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val me = FlipboardManager.instance
    val magazine = me.currentUser.findMagazine(section.meta.magazineTarget)
    val sheet = ActionSheet.create(activity)

    // The user's magazine with the section's magazineTarget must exist and be authored by the
    // current user, or no edit entry is added. A null author also fails the check.
    if (magazine != null && magazine.author?.userid == me.currentUser.uid) {
        val title = StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title)
        sheet.addAction(title,
                onClick = { showMagazineSettingsMenu(activity, section, magazine, navMethod, navFrom) })
    }

    // Share needs both the caller's flag and the section's own isShareable.
    if (showShare && section.isShareable) {
        sheet.addActionFromRes(R.string.share_button,
                onClick = {
                    SocialActionRouter.handleShareInfo(SectionNavArgs(activity, section, "magazine_header"),
                            AdOverrideSettings.SectionShareInfo(section))
                })
    }

    // The default showDeleteOption of true applies here, so owners and boards also get a delete
    // entry.
    sheet.addSectionMenuItems(activity, section, navMethod, navFrom)

    sheet.show()
}

fun showDeleteFailedToast(activity: FlipboardActivity) {
    AppLogger.showToast(activity, R.string.flip_error_delete_failed)
}

/**
 * The switch is checked when the magazine is private. A request is sent only when a flip leaves
 * the switch out of step with the stored visibility.
 */
fun showPrivacyToggle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData,
        navFrom: String) {
    // Shared by the Rx callbacks below. It is set in doOnNext or doOnError and read in doFinally,
    // so a failure is logged with success 0 exactly once per request.
    var privacyChangeFailed = false
    val sheet = ActionSheet.create(flipboardActivity)
    val privacyItemView = sheet.inflateLayout(
            R.layout.privacy_item)
    val privacyToggle = privacyItemView.findViewById<SwitchCompat>(
            R.id.magazine_action_privacy_toggle)!!
    privacyToggle.isChecked = !magazine.isMagazineVisible
    // Worked case: a public magazine has isMagazineVisible true and the switch unchecked. Checking
    // the switch makes isChecked true, which equals visible, so a private update is sent. If
    // doOnError later unchecks it again, the listener fires with false against true, so no second
    // request goes out.
    privacyToggle.setOnCheckedChangeListener { button: CompoundButton, _: Boolean ->
        // only act when the toggle no longer matches the magazine's current visibility
        if (magazine.isMagazineVisible == privacyToggle.isChecked) {
            val progressDialog = LoadingDialog()
            progressDialog.setMessageRes(
                    R.string.editing_magazine_progress_text)
            progressDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // A checked switch means private. This reads the button state at the moment of the
            // change.
            val visibility = if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            // Resends the current title, description (empty when null) and contributor-invite
            // flag, so only the visibility key differs from what the magazine already has.
            FlipboardManager.instance.apiClient.flapNetwork
                    .updateMagazine(magazine.magazineTarget, visibility.key, magazine.title, magazine.description ?: "",
                            magazine.magazineContributorsCanInviteOthers)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .doOnNext { response ->
                        if (response.success) {
                            // The local model is changed only after the server accepts. The user's
                            // copy is then replaced and the section is refreshed so the new
                            // visibility shows.
                            privacyChangeFailed = false
                            magazine.magazineVisibility = visibility
                            FlipboardManager.instance.currentUser.replaceMagazine(magazine)
                            AppLogger.showToast(flipboardActivity, R.string.done_button)
                            refreshSection(section, true, false)
                            recordMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                        } else {
                            // A rejected response flags the failure but leaves the switch where
                            // the user put it. Only the error path below flips it back.
                            privacyChangeFailed = true
                            AppLogger.showToast(flipboardActivity, R.string.edit_magazine_error_message)
                        }
                    }
                    .doOnError {
                        privacyChangeFailed = true
                        // if the request fails, return to the setting the user had
                        button.isChecked = !button.isChecked
                        AppLogger.showToast(flipboardActivity, R.string.edit_magazine_error_message)
                    }
                    .doFinally {
                        // Failures from both a rejected response and a thrown error are logged
                        // here. Successes were already logged in doOnNext.
                        if (privacyChangeFailed) {
                            recordMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                        }
                        // Dismissal is skipped when the activity is no longer running.
                        if (flipboardActivity.isRunning) {
                            progressDialog.dismiss()
                        }
                    }
                    .subscribe(LoggingDisposableObserver<FlipboardBaseResponse>())
        }
    }
    sheet.addView(privacyItemView)
    sheet.show()
}

/**
 * Builds the owner's settings sheet with five entries: edit, contributors, reset cover, privacy
 * and delete. The usage events at the end are sent when the sheet opens, not when an entry is
 * chosen.
 */
fun showMagazineSettingsMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addAction(flipboardActivity.getString(R.string.edit_magazine_title),
            onClick = { flipboardActivity.startActivity(GalleNexPresenter.createEditIntent(flipboardActivity, section, magazine, navMethod, navFrom)) }
    )
    sheet.addAction(flipboardActivity.getString(R.string.magazine_menu_edit_contributors),
            onClick = { IntentFactory.openContributors(flipboardActivity, section.remoteId, navFrom) }
    )
    sheet.addAction(flipboardActivity.getString(R.string.action_sheet_reset_cover),
            onClick = { resetCover(flipboardActivity, section, magazine, navMethod, navFrom) }
    )
    sheet.addAction(flipboardActivity.getString(R.string.magazine_menu_privacy),
            onClick = { showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom) }
    )
    // The delete entry passes magazine.magazineTarget directly, so showDeleteMagazineDialog skips
    // its default lookup by remote id.
    sheet.addAction(
            flipboardActivity.getString(R.string.action_sheet_delete_section),
            StringFormatter.format(
                    flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format),
                    section.title),
            subtitleColor = flipboardActivity.resolveAttrData(R.attr.textTertiary),
            onClick = { showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }
    )
    sheet.show()

    trackEditTapped(section, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Extension used by showSectionMenu. The home entry depends on Favorites.containsSection: a
 * section already on home gets a confirmed remove, and one that is not gets an immediate add.
 * Delete is offered only for boards or for magazines the current user authored, and only when
 * showDeleteOption is true.
 */
fun ActionSheet.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDeleteOption: Boolean = true) {
    if (Favorites.containsSection(section)) {
        addAction(flipboardActivity.getString(R.string.action_sheet_remove_from_home),
                StringFormatter.format(
                        flipboardActivity.getString(R.string.action_sheet_remove_from_home_subtitle_format),
                        section.title),
                subtitleColor = flipboardActivity.resolveAttrData(R.attr.textTertiary),
                onClick = {
                    val dialog = ConfirmDialog()
                    dialog.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveButton(R.string.remove_button)
                    dialog.setNegativeButton(R.string.cancel_button)
                    dialog.setListener(object : ConfirmDialogListener() {
                        override fun onDialogConfirmed(dlg: DialogFragment) {
                            // Removal runs through subscribeWithLoadingAndLog with "toc" as the
                            // favorite source and isFetchError left at its default of true.
                            Favorites.removeFavorite(section, "toc").subscribeWithLoadingAndLog(flipboardActivity, "toc", section,
                                    UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                        }
                    })
                    dialog.showDialog(flipboardActivity, "remove_from_home")
                })
    } else {
        // Adding needs no confirmation. The request starts as soon as the entry is tapped.
        addActionFromRes(R.string.action_sheet_add_to_home,
                onClick = {
                    Favorites.addFavorite(section, "toc").subscribeWithLoadingAndLog(flipboardActivity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom, true)
                })
    }

    if (showDeleteOption) {
        // Boards qualify at once. A magazine qualifies only if the user's magazine with this
        // target has the current user as author.
        if (section.isBoard || FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.currentUser.uid) {
            addAction(flipboardActivity.getString(R.string.action_sheet_delete_section),
                    StringFormatter.format(
                            flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format),
                            section.title),
                    subtitleColor = flipboardActivity.resolveAttrData(R.attr.textTertiary),
                    onClick = {
                        if (section.isBoard) {
                            // Boards are deleted through BoardActions with their boardId.
                            // Magazines go to the dialog below, which looks up the target by
                            // remote id.
                            BoardActions.confirmDeleteSection(section, flipboardActivity, section.boardId, navMethod, navFrom)
                        } else {
                            showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                        }
                    })
        }
    }
}

/**
 * The default magazineTarget is computed at each call from the user's magazine whose remote id
 * matches the section. It is null when there is no such magazine, and that case ends in the
 * failure toast on confirm.
 */
fun showDeleteMagazineDialog(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.currentUser.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val dialog = ConfirmDialog()
    dialog.setTitle(activity.getString(R.string.delete_section_alert_title))
    dialog.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))

    dialog.setPositiveButton(R.string.delete_button)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.setListener(object : ConfirmDialogListener() {
        override fun onDialogConfirmed(dialog: DialogFragment) {
            super.onDialogConfirmed(dialog)
            // A null or empty target cannot be deleted, so the user only sees the failure toast.
            if (!magazineTarget.isNullOrEmpty()) {
                val favorites = Favorites
                // A section on home is removed from favorites first. The magazine is deleted only
                // after that removal emits, so a failed removal never reaches the server delete.
                if (favorites.containsSection(section)) {
                    val progressDialog = LoadingDialog()
                    progressDialog.setMessageRes(R.string.loading)
                    progressDialog.show(activity, " delete_magazine")
                    favorites.removeFavorite(section, "profile")
                            .subscribeOnIo()
                            .observeOnComputation()
                            .bindTo(activity)
                            .doOnError {
                                // Logs the delete as failed and stops. The magazine itself is not
                                // touched.
                                recordMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                showDeleteFailedToast(activity)
                            }
                            .doOnNext {
                                // Success is logged once the favorite removal emits. The outcome
                                // of the server delete is reported separately by removeMagazine
                                // through its own toast.
                                recordMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                removeMagazine(activity, magazineTarget)
                            }
                            .doFinally { progressDialog.dismiss() }
                            .subscribe(LoggingDisposableObserver())
                } else {
                    // With no favorite to clear, the delete goes straight to the server. No
                    // loading dialog and no usage event are produced on this path.
                    removeMagazine(activity, magazineTarget)
                }
            } else {
                showDeleteFailedToast(activity)
            }
        }
    })
    dialog.show(activity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Looks through all boards for the first TocSection that holds a magazine whose id matches
 * remoteId by Section.idsMatch. The result is wrapped in ValueHolder because RxJava 3 cannot emit
 * null, so "no match" is still emitted as an item.
 */
fun findTocSectionByRemoteId(remoteId: String): Observable<ValueHolder<TocSection?>> {
    return FlipboardManager.instance.apiClient.flapNetwork.allBoards
            .subscribeOnIo()
            .observeOnComputation()
            .map { response ->
                val section = response.results.firstOrNull { tocSection ->
                    tocSection.magazines.any { Section.idsMatch(remoteId, it.remoteid) }
                }
                ValueHolder(section)
            }
            .onErrorReturn {
                ValueHolder(null)
            }
}

/**
 * Builds the event but does not submit it; every caller submits. number_items is the current
 * user's magazine count at call time.
 */
fun galleNexEvent(type: String, success: Int, navFrom: String?,
        magazineId: String?, magazineName: String?, magazineDescriptionLength: Int?): UsageEvent {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.magazine_id, magazineId)
            .set(UsageEvent.CommonEventData.magazine_name, magazineName)
            .set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.currentUser.magazines.size)
            .set(UsageEvent.CommonEventData.success, success)
    usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
    usageEvent.set(UsageEvent.CommonEventData.tap_count, magazineDescriptionLength) // tap_count carries the magazine description length
    return usageEvent
}

/**
 * Extension that runs any Observable behind a loading dialog and logs a success event for each
 * emission. Item values are ignored. On error it logs success 0 and, when isFetchError is set,
 * offers a retry for FlapResponseException or shows a generic "try again later" dialog for other
 * errors.
 */
fun Observable<*>.subscribeWithLoadingAndLog(activity: FlipboardActivity, navFromForFavorite: String, section: Section,
        eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, isFetchError: Boolean = true) {
    // The dialog is shown before subscribing, and doFinally closes it on completion, on error or
    // on disposal.
    val progressDialog = LoadingDialog()
    progressDialog.setMessageRes(R.string.loading)
    progressDialog.show(activity, "loading")
    subscribeOnIo()
            .observeOnMain()
            .bindTo(activity)
            .doOnNext {
                recordMagazineEdit(section, eventType, navMethod, navFrom, 1)
            }
            .doOnError {
                recordMagazineEdit(section, eventType, navMethod, navFrom, 0)
                if (isFetchError) {
                    if (it is FlapResponseException) {
                        // The retry goes back through this same function, so each attempt gets its
                        // own loading dialog, logging and error handling, and can chain further
                        // retries.
                        showRetryDialog(activity, section.title) { // retry the same request
                            Favorites.addFavorite(section, navFromForFavorite).subscribeWithLoadingAndLog(activity, navFromForFavorite, section, eventType, navMethod, navFrom, isFetchError)
                        }
                    } else {
                        val errorDialog = ConfirmDialog()
                        errorDialog.setTitleRes(R.string.compose_upload_failed_title)
                        errorDialog.setMessageRes(R.string.please_try_again_later)
                        errorDialog.showDialog(activity, "error")
                    }
                }
            }
            .doFinally { progressDialog.dismiss() }
            .subscribe(LoggingDisposableObserver<Any>())
}

/**
 * Asks the API for share data for the section, then hands the two returned strings to
 * SocialHelper.shareInvitation along with the section details.
 */
private fun sendInvitationWithMessage(activity: FlipboardActivity, accountName: String, remoteId: String, title: String, description: String?, topicId: String?, navFrom: String) {
    FlipboardManager.instance.apiClient.shareSection(activity, remoteId, title, null, true, topicId)
            .doOnNext { (first, second) ->
                SocialHelper.shareInvitation(activity, accountName, title, first, second, remoteId, description, navFrom)
            }
            .subscribe(LoggingDisposableObserver<Pair<String?, String?>>())
}

/**
 * Uses the magazine's remoteid and title with no description.
 */
fun Magazine.inviteContributorsToMagazine(activity: FlipboardActivity, topicId: String?, navFrom: String) {
    sendContributorInvitation(activity, remoteid, title, null, topicId, navFrom)
}

/**
 * The chooser sheet appears only when custom feeds are on and the TOC variant is off. In every
 * other case the magazine creation intent starts directly.
 */
fun showGalleNexOrFeed(activity: FlipboardActivity, isNewTitle: Boolean, navFrom: String, link: String? = null) {
    if (FeatureFlagsSettingsFragment.isCustomFeedsEnabled() && !FeatureFlagsSettingsFragment.isCustomFeedsTocEnabled()) {
        ActionSheet(activity).apply {
            // Locale.ROOT keeps upper-casing independent of the device language.
            val title = activity.getString(R.string.custom_feeds_mvp_selector_title).uppercase(Locale.ROOT)
            addHeader(title)
            addActionFromRes(
                    R.string.make_a_magazine_title,
                    R.string.make_a_magazine_for_collecting_subtitle,
                    onClick = { activity.startActivity(GalleNexPresenter.createIntent(activity, isNewTitle, navFrom, link)) },
            )
            addActionFromRes(
                    R.string.custom_feeds_mvp_make_a_feed_title,
                    R.string.custom_feeds_mvp_make_a_feed_description,
                    onClick = { CustomFeedPresenter.start(activity, navFrom) },
            )
            show()
        }
    } else {
        activity.startActivity(GalleNexPresenter.createIntent(activity, isNewTitle, navFrom, link))
    }
}

/**
 * Opens the TocSection that contains this magazine. If none is found, or the lookup fails, it
 * falls back to the current user's smart magazines list. Both paths use "magazine_view" as the nav
 * source.
 */
fun openSmartMagazine(activity: FlipboardActivity, section: Section) {
    findTocSectionByRemoteId(section.remoteId)
            .doOnNext { optionalMatchedSmartMagazine ->
                val tocSection = optionalMatchedSmartMagazine.value
                if (tocSection != null) {
                    SectionLinkHandler.from(tocSection).open(activity, "magazine_view")
                } else {
                    IntentFactory.openSmartMagazines(activity, FlipboardManager.instance.currentUser.uid, "magazine_view")
                }
            }
            .subscribe(LoggingDisposableObserver<ValueHolder<TocSection?>>())
}

/**
 * resetMagazineCover has no observeOn, so these callbacks run on whatever thread delivers the
 * response.
 */
fun resetCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    resetMagazineCover(magazine, object : FlipboardRequestService.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = magazineLog
            // magazineLog is created disabled, so these debug lines appear only if it is switched
            // on. The tag is Logger.tag alone for the main logger, and otherwise has the logger's
            // name appended.
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "successfully reset the cover: $result")
            }
            recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            // The toast is posted through the activity's lifecycleScope, which runs on the main
            // dispatcher.
            flipboardActivity.lifecycleScope.launch {
                AppLogger.showToast(flipboardActivity, R.string.done_button)
            }
        }

        // A failure is only logged as a change_cover event with success 0. The user gets no toast.
        override fun onFailure(message: String) {
            val log = magazineLog
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "resetting the magazine cover has failed: $message")
            }
            recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * With a null section, the id, title and target fields are all null. target_id holds the
 * subsection remote ids joined with commas.
 */
fun logTocSectionEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
    val event = galleNexEvent(type, success, navFrom, section?.remoteid, section?.title, section?.description?.length)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
            .set(UsageEvent.CommonEventData.target_id,
                    section?.subsections?.joinToString(",") { it.remoteid }
            )
    event.submit()
}

/**
 * Unlike inviteContributorsToMagazine, this passes the section's description along.
 */
fun shareSectionInvitation(activity: FlipboardActivity, section: Section, topicId: String?, navFrom: String) {
    sendContributorInvitation(activity, section.remoteId, section.title, section.description, topicId, navFrom)
}

/**
 * Needs the user's "flipboard" account and a non-null title; without either, only a generic share
 * error toast is shown. A null account name is sent as an empty string.
 */
private fun sendContributorInvitation(activity: FlipboardActivity, remoteId: String, title: String?, description: String?, topicId: String?, navFrom: String) {
    val account: Account? = FlipboardManager.instance.currentUser.getAccount("flipboard")
    if (account != null && title != null) {
        // A blank topicId such as "  " falls to the lookup branch, which uses the root topic of
        // the matching TocSection. That topic is null when nothing matches.
        if (topicId != null && topicId.isNotBlank()) {
            sendInvitationWithMessage(activity, account.name ?: "", remoteId, title, description, topicId, navFrom)
        } else {
            findTocSectionByRemoteId(remoteId)
                    .doOnNext { optionalMatchedSmartMagazine ->
                        sendInvitationWithMessage(activity, account.name ?: "", remoteId, title, description,
                                optionalMatchedSmartMagazine.value?.rootTopic?.remoteid, navFrom)
                    }
                    .subscribe(LoggingDisposableObserver<ValueHolder<TocSection?>>())
        }
    } else {
        activity.lifecycleScope.launch {
            AppLogger.showToast(activity, R.string.share_error_generic)
        }
    }
}

/**
 * magazineId fills both section_id and magazine_id. target_id is always email.
 */
fun logGeneralEvent(eventAction: UsageEvent.EventAction, magazineId: String?, partnerId: String?, url: String?, navFrom: String?) {
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, magazineId)
            .set(UsageEvent.CommonEventData.magazine_id, magazineId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.url, url)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}

/** Logs the making of a board (a "bag" feed) and whether it worked, with the board when made. */
fun logBagFeedEvent(type: String, success: Int, navFrom: String?, board: flipboard.model.TocSection? = null) =
    galleNexEvent(type, success, navFrom, board?.remoteid, board?.title, null).submit()

/**
 * Any visibility other than privateMagazine is logged as "public_mag".
 */
fun logMagazineVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineDescriptionLength: Int?,
                               magazineId: String? = null, magazineName: String? = null) {
    val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    galleNexEvent(type, success, navFrom, magazineId, magazineName, magazineDescriptionLength)
            .submit()
}

/**
 * Created disabled, so the debug lines in resetCover are skipped unless it is enabled.
 */
private val magazineLog = Logger("magazine", false)

/**
 * Deletes the magazine with this target on the server; once that succeeds it leaves the user's
 * magazines and sections. A failure is told to the user.
 */
private fun removeMagazine(activity: FlipboardActivity, magazineTarget: String) {
    // Observed on main, so the toast and the change to the user's magazines both happen on the
    // main thread.
    FlipboardManager.instance.apiClient.flapNetwork.destroyMagazine(magazineTarget)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                if (response.success) {
                    // The magazine leaves the user's state only when the server reports success. A
                    // rejected response shows the toast and changes nothing.
                    FlipboardManager.instance.currentUser.unsubscribeMagazine(magazineTarget)
                } else {
                    showDeleteFailedToast(activity)
                }
            }
            .doOnError { showDeleteFailedToast(activity) }
            .subscribe(LoggingDisposableObserver<FlipboardBaseResponse>())
}

/**
 * Gives the magazine back the cover the server picks (no chosen cover item); callback hears the
 * reply or the failure.
 */
private fun resetMagazineCover(magazine: Magazine, callback: FlipboardRequestService.Callback<Map<String, Any>>) {
    // doOnNext turns the response into callback calls. On success the callback gets a map holding
    // success=true and the magazine target. On rejection it gets errormessage, or an empty string
    // when that is null.
    FlipboardManager.instance.apiClient.flapNetwork.setMagazineCoverItem(magazine.magazineTarget, "")
            .subscribeOnIo()
            .doOnNext { response ->
                if (response.success) {
                    callback.onSuccess(mapOf("success" to true, "magazineTarget" to magazine.magazineTarget))
                } else {
                    callback.onFailure(response.errormessage ?: "")
                }
            }
            .doOnError { callback.onFailure(it.message ?: "") }
            .subscribe(LoggingDisposableObserver<FlipboardBaseResponse>())
}

/**
 * Asks whether to try again after a request for the section titled title failed; retry runs when
 * the user agrees.
 */
private fun showRetryDialog(activity: FlipboardActivity, title: String?, retry: () -> Unit) {
    val dialog = ConfirmDialog()
    dialog.setTitle(title)
    dialog.setMessageRes(R.string.please_try_again_later)
    dialog.setPositiveButton(R.string.retry_button)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.setListener(object : ConfirmDialogListener() {
        // Only a confirm runs retry. Cancelling closes the dialog without another request.
        override fun onDialogConfirmed(dialog: DialogFragment) = retry()
    })
    dialog.showDialog(activity, "retry")
}
