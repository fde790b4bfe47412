/*
 * Drives the flows for managing a board: confirming and deleting it, editing its title or
 * description, hiding a franchise from it, and deleting every board rooted in a topic. Each flow
 * opens a dialog or action sheet, then runs a network call subscribed on the IO scheduler with
 * results observed on the main thread. Results reach the user through toasts, usage events and
 * events posted on SocialService.scopeEvents. Editing runs in a fixed order: editBoard fetches the
 * board info, showEditTitleDialog collects the new text, and updateBoardTitle sends both fields
 * with the board version. Loading dialogs are closed in doFinally or doOnError through helpers
 * that skip the dismiss when the activity is no longer running.
 */
package app.boards

import android.text.InputType
import androidx.fragment.app.DialogFragment
import ads.ActionSheet
import dialogs.AlertDialogFragment as AlertDialogBuilder
import dialogs.DialogListener
import dialogs.EditTextDialogFragment as EditDialogBuilder
import app.dialogs.LoadingDialog
import app.rx.LoggingDisposableObserver
import app.rx.bindTo
import messages.AppLogger
import app.util2.AndroidExtensions
import app.util2.StringFormatter
import app.util2.resolveAttrData
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetBuilder
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.ItemOverflowMenu
import flipboard.io.Favorites
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FeedRefresher.refreshSection
import flipboard.service.SectionRemovedEvent
import flipboard.service.SectionUpdatedEvent
import flipboard.service.SocialService
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable

object BoardActions {

/**
 * Show confirmation for deleting board.
 */
@JvmStatic
fun confirmDeleteSection(
        section: Section,
        activity: FlipboardActivity,
        profileGroupId: String?,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onFavoritesChanged: (List<Section>, List<Section>) -> Unit = EmptyFavoritesCallback
) {
    // Only onPositive is overridden on the listener, so cancelling starts no request.
    val dialogBuilder = AlertDialogBuilder()
    dialogBuilder.setTitle(activity.getString(R.string.delete_section_alert_title))
    dialogBuilder.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
    dialogBuilder.setPositiveButton(R.string.delete_button)
    dialogBuilder.setNegativeButton(R.string.cancel_button)
    dialogBuilder.setListener(object : DialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            // The loading dialog is created once per confirmation and handed down, so whichever
            // path ends the flow can dismiss it: a failed favorite removal or the delete request.
            val loadingDialog = LoadingDialog()
            loadingDialog.setMessageRes(R.string.loading)
            loadingDialog.show(activity, "delete_board_loading")
            // A local helper, so both branches issue the same delete; it sends profileGroupId as
            // the single id in the list.
            fun deleteBoards() = deleteBoardsRequest(profileGroupId, activity, section, loadingDialog)
            // A favorited section is removed from favorites first, and the board delete runs only
            // after that succeeds. A failed removal records the edit with result 0, shows the
            // failure toast and leaves the board in place. bindTo(activity) ties this subscription
            // to the activity.
            if (Favorites.containsSection(section)) {
                Favorites.removeFavorite(section, "profile")
                        .subscribeOnIo()
                        .observeOnMain()
                        .bindTo(activity)
                        .doOnError {
                            recordMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showDeleteFailedToast(activity)
                            dismissDeleteDialog(activity, loadingDialog)
                        }
                        .doOnNext { (favorites, optOuts) ->
                            recordMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            // deleteBoards only starts an asynchronous request, so
                            // onFavoritesChanged runs with the new favorites and opt-outs before
                            // the server has confirmed the deletion.
                            deleteBoards()
                            onFavoritesChanged(favorites, optOuts)
                        }
                        .subscribe(LoggingDisposableObserver())
            } else {
                // Sections that are not favorites go straight to deletion, and no usage event is
                // recorded for them.
                deleteBoards()
            }
        }
    })
    dialogBuilder.show(activity, "delete_board")
}

/**
 * Request to delete section.
 */
private fun deleteBoardsRequest(
        profileGroupId: String?,
        activity: FlipboardActivity,
        section: Section,
        loadingDialog: LoadingDialog
) {
    // On success this posts SectionRemovedEvent for the current user. A response with success
    // false and a thrown error both end in the same failure toast, and doFinally closes the
    // loading dialog in every case.
    FlipboardManager.instance.flapClient.flapNetwork.deleteBoards(listOf(profileGroupId))
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                if (it.success) {
                    SocialService.scopeEvents.post(SectionRemovedEvent(FlipboardManager.instance.user, section))
                } else {
                    showDeleteFailedToast(activity)
                }
            }
            .doOnError { showDeleteFailedToast(activity) }
            .doFinally { dismissDeleteDialog(activity, loadingDialog) }
            .subscribe(LoggingDisposableObserver())
}

/**
 * Dismiss loading dialog if activity is active.
 */
private fun dismissDeleteDialog(activity: FlipboardActivity, loadingDialog: LoadingDialog) {
    // The dismiss is skipped when the activity has stopped running.
    if (activity.isRunning) {
        loadingDialog.dismiss()
    }
}

/** Shows a loading dialog, loads the board info and opens the edit dialog for title or description */
@JvmStatic
fun editBoard(flipboardActivity: FlipboardActivity, section: Section, isEditTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val loadingDialog = LoadingDialog()
    loadingDialog.setMessageRes(R.string.loading)
    loadingDialog.show(flipboardActivity, "edit_board")
    // Board info is fetched fresh, so the dialog starts from the server's current title or
    // description, and its version is later sent with the update.
    FlipboardManager.instance.flapClient.flapNetwork.getBoardInfo(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // first() throws on an empty result list; a throw inside doOnNext becomes an
                // error, so the user sees the edit error message instead of a dialog.
                val board = it.results.first()
                val editBoardDialog = EditDialogBuilder()
                if (isEditTitle) {
                    // edit title
                    editBoardDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    // The counter tracks 140 characters, while the validator below accepts only
                    // non-empty text shorter than 140. For example, 139 characters pass and
                    // exactly 140 are rejected.
                    editBoardDialog.setMaxCharacters(140)
                    editBoardDialog.setCounterEnabled(true)
                    editBoardDialog.setInitialText(board.getTitle())
                    editBoardDialog.validators.add(object : METValidator("") {
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                            return !isEmpty && text.length < 140
                        }
                    })
                } else {
                    // edit description
                    editBoardDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    // No validator is added for descriptions, so an empty description is accepted.
                    editBoardDialog.setMaxLines(8)
                    editBoardDialog.setInitialText(board.getDescription())
                }
                // The edit dialog is shown inside doOnNext, before doFinally closes the loading
                // dialog.
                showEditTitleDialog(editBoardDialog, flipboardActivity, section, board, isEditTitle, navMethod, navFrom)
            }
            .doOnError { AppLogger.showMessage(flipboardActivity, R.string.edit_magazine_error_message) }
            .doFinally { dismissEditDialog(flipboardActivity, loadingDialog) }
            .subscribe(LoggingDisposableObserver())
}

/**
 * Dismisses the loading dialog if the activity is still active.
 */
private fun dismissEditDialog(flipboardActivity: FlipboardActivity, editBoardDialog: LoadingDialog) {
    if (flipboardActivity.isRunning) {
        editBoardDialog.dismiss()
    }
}

/**
 * Update board title and description
 */
private fun updateBoardTitle(displayActivity: FlipboardActivity, section: Section,
                             board: TocSection, title: String, description: String, sourcePageInfo: UsageEvent.MethodEventData, navFrom: String) {
    // The cancel listener only dismisses this progress dialog. The update request is not disposed,
    // so its success or failure handlers still run.
    val progressDialog = LoadingDialog()
    progressDialog.setMessageRes(R.string.editing_magazine_progress_text)
    progressDialog.setListener(object : DialogListener() {
        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    progressDialog.show(displayActivity, "editing_board")
    // Both fields are always sent: the caller passes the unchanged one from the fetched board,
    // together with board.getVersion().
    FlipboardManager.instance
            .flapClient
            .flapNetwork
            .updateBoardTitleAndDescription(board.getBoardId(), title, description, board.getVersion())
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                // Success records result 1, posts SectionUpdatedEvent, shows a done message and
                // refreshes the section; failure records result 0 and shows the error message.
                recordMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, sourcePageInfo, navFrom, 1)
                SocialService.scopeEvents.post(SectionUpdatedEvent(FlipboardManager.instance.user, section))
                AppLogger.showMessage(displayActivity, R.string.done_button)
                refreshSection(section, true, false)
            }
            .doOnError {
                recordMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, sourcePageInfo, navFrom, 0)
                AppLogger.showMessage(displayActivity, R.string.edit_magazine_error_message)
            }
            .doFinally { dismissProgress(displayActivity, progressDialog) }
            .subscribe(LoggingDisposableObserver())

}

/**
 * Uses the same running-activity guard as the other dismiss helpers.
 */
private fun dismissProgress(displayActivity: FlipboardActivity, progressDialog: LoadingDialog) {
    if (displayActivity.isRunning) {
        progressDialog.dismiss()
    }
}

/** Shows the edit dialog and updates the board when the ok button is clicked */
private fun showEditTitleDialog(editBoardDialog: EditDialogBuilder,
                                displayActivity: FlipboardActivity, section: Section,
                                board: TocSection, isEditTitle: Boolean, sourcePageInfo: UsageEvent.MethodEventData, navFrom: String) {
    // If the activity stopped while the board info was loading, no dialog is shown and the edit is
    // silently dropped.
    if (displayActivity.isRunning) {
        editBoardDialog.setTitle(if (isEditTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
        // The dialog is not cancelable, so it closes only through OK with valid input or through
        // Cancel.
        editBoardDialog.setCancelable(false)
        editBoardDialog.setPositiveButton(R.string.ok_button)
        editBoardDialog.setNegativeButton(R.string.cancel_button)
        editBoardDialog.setListener(object : DialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                val editText = editBoardDialog.editText
                // If the dialog has no edit text, pressing OK does nothing.
                if (editText != null) {
                    // Invalid input keeps the dialog open and shakes the field. Valid input starts
                    // the update and closes the dialog at once, before the request finishes.
                    if (editText.validate()) {
                        if (isEditTitle) {
                            // update title, keep description
                            updateBoardTitle(displayActivity, section, board, editText.text.toString(), board.getDescription(), sourcePageInfo, navFrom)
                        } else {
                            // update description, keep title
                            updateBoardTitle(displayActivity, section, board, board.getTitle(), editText.text.toString(), sourcePageInfo, navFrom)
                        }
                        dialog.dismiss()
                    } else {
                        AndroidExtensions.shakeAnimator(editText).start()
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) {
                dialog.dismiss()
            }

            // Shows the keyboard on the dialog's view once the dialog starts, if that view exists.
            override fun onDialogStarted(dialog: DialogFragment) {
                dialog.view?.let { AppLogger.showKeyboard(it) }
            }
        })
        editBoardDialog.show(displayActivity, "edit_dialog")
    }

}

/**
 * Shows an action sheet to hide the franchise of an item
 */
@JvmStatic
fun hideFranchise(
        activity: FlipboardActivity,
        section: Section,
        item: FeedItem,
        featureSectionLink: FeedSectionLink,
        franchiseTitle: String
) {
    val actionSheet = ActionSheet.create(activity)
    // A header with the reason text is added only when the item has a reason and the built text is
    // non-null and not blank.
    if (item.hasReason()) {
        ItemOverflowMenu.buildReasonText(activity, item, section, "franchise_opt_out")?.let {
            if (!it.isBlank()) {
                actionSheet.addHeader(it)
            }
        }
    }
    val title = StringFormatter.format(activity.resources.getString(R.string.hide_franchise_title_format), franchiseTitle)
    // Choosing this action shows a success sheet first. The exclusion is sent to the server only
    // when OK is pressed; Undo is given no callback here, so it sends nothing.
    actionSheet.addAction(title = title) {
        val successTitle = activity.resources.getString(R.string.franchise_hidden_success_title)
        val successSubtitle = StringFormatter.format(activity.resources.getString(R.string.franchise_hidden_success_subtitle_format), franchiseTitle, section.title)
        val successDialog = EduSheetBuilder.createFromText(activity, successTitle, successSubtitle)
        successDialog.setPrimaryAction(R.string.ok_button) {
            // Board info is fetched only to read the version for the exclusion update; with no
            // board in the results the version falls back to 0. flatMap runs on the IO scheduler
            // because observeOnMain comes after it.
            FlipboardManager.instance.flapClient.flapNetwork.getBoardInfo(section.boardId)
                    .subscribeOnIo()
                    .flatMap {
                        val board = it.results.firstOrNull()
                        // The item is hidden for the current user only after the exclusion call
                        // emits. An error shows a message and leaves the item visible.
                        FlipboardManager.instance.flapClient.flapNetwork
                                .updateBoardAddExclusion(section.boardId, featureSectionLink.remoteid, board?.getVersion() ?: 0)
                    }
                    .observeOnMain()
                    .doOnNext { FlipboardManager.instance.user.hideItem(item) }
                    .doOnError { AppLogger.showMessage(activity, R.string.compose_url_shorten_error) }
                    .subscribe(LoggingDisposableObserver())
        }
        successDialog.setSecondaryAction(R.string.undo_button)
        successDialog.show()
    }
    actionSheet.show()
}

/**
 * Shows the action sheet with the edit and delete options of a magazine section
 */
@JvmStatic
fun showSectionActionsMenu(
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
) {
    // The title and description actions both go through editBoard, with isEditTitle true or false.
    val actionSheet = ActionSheet.create(flipboardActivity)
    actionSheet.addAction(
            title = flipboardActivity.getString(R.string.magazine_editing_edit_title)
    ) {
        editBoard(flipboardActivity, section, true, navMethod, navFrom)
    }
    actionSheet.addAction(
            title = flipboardActivity.getString(editDescriptionRes)
    ) {
        editBoard(flipboardActivity, section, false, navMethod, navFrom)
    }
    actionSheet.addAction(
            title = flipboardActivity.getString(R.string.action_sheet_edit_sources)
    ) {
        FastSectionSwitcher(flipboardActivity, section, navFrom = navFrom).show()
    }
    actionSheet.addAction(
            title = flipboardActivity.getString(R.string.action_sheet_delete_section),
            subtitle = StringFormatter.format(
                    flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format),
                    section.title
            ),
            titleColor = flipboardActivity.resolveAttrData(R.attr.textTertiary)
    ) {
        // The section's boardId is passed as profileGroupId, so it becomes the single id in the
        // delete request.
        confirmDeleteSection(section, flipboardActivity, section.boardId, navMethod, navFrom)
    }
    actionSheet.show()
    // Tracking runs after the sheet is shown, with the section's subsections.
    trackEditTapped(section, navFrom, section.tocSection.subsections)
}

/**
 * Delete all boards whose root topic is the given topic section
 */
@JvmStatic
fun deleteBoardsForTopic(
        topicSection: Section,
        navFrom: String
) {
    // Keeps only boards whose root topic has a remoteid that matches the topic under
    // Section.isSameRemoteId; boards without a root topic or remoteid are skipped.
    FlipboardManager.instance.flapClient.flapNetwork.allBoards
            .subscribeOnIo()
            .flatMap {
                val franchiseBoardsToDelete = it.results.filter {
                    val remoteid = it.getRootTopic()?.remoteid
                    remoteid != null && Section.isSameRemoteId(remoteid, topicSection.remoteId)
                }
                val sectionsPendingUnfavorite = Favorites.getSectionsUnderTopic(topicSection.remoteId)
                // Favorites under the topic are removed first and the filtered board list is
                // emitted after that, so deletion waits for the removal. With no favorites to
                // remove, the list is emitted directly.
                if (sectionsPendingUnfavorite.isNotEmpty()) {
                    Favorites.removeFavorites(sectionsPendingUnfavorite, navFrom).subscribeOnIo().map {
                        franchiseBoardsToDelete
                    }
                } else {
                    Observable.just(franchiseBoardsToDelete)
                }
            }
            .flatMap(DeleteBoardsFunction)
            .subscribe(LoggingDisposableObserver())
}
}
