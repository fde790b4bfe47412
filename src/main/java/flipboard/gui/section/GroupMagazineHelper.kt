/*
 * Helpers for group magazines: attaching a magazine to a topic board, accepting contributor
 * invites, leaving a magazine's contributors, and a one-time prompt. createGroupMagazine fetches
 * all boards and reuses the one whose root topic matches, or creates and favorites a new one. It
 * then adds the magazine to that board and logs the outcome, and opens the share-invitation flow
 * whether or not this succeeded. acceptInvite may require a sign-in first, then asks the invite
 * repository to accept and shows a success or failure dialog. The prompt list is kept as a JSON
 * string array under the group_magazine_prompt_list preference key, and each change rewrites it
 * whole.
 */
package flipboard.gui.section

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.boards.logMagazineView
import app.boards.logTocSectionEvent
import app.boards.openSmartMagazine
import app.boards.shareSectionInvitation
import app.json.JsonHelper
import app.rx.LoggingDisposableObserver
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import ads.SignInManager
import ads.showGroupPromptView
import invite.InviteRepository
import dialogs.DialogListener
import dialogs.AlertDialogFragment as MessageDialog
import messages.AppLogger
import com.google.gson.reflect.TypeToken
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetBuilder
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardRequestService
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import flipboard.io.Favorites
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adds the magazine to this board and maps the outcome to a count: 1 for each update response, or
 * 0 if the call errors, because onErrorReturn swallows the failure. Either value becomes the
 * success field of an associate_board usage event, so errors from the update itself never reach
 * the caller.
 */
private fun Section.updateBoardWithMagazineSection(magazineSection: Section, topicId: String): Observable<Int> {
    val boardSection = this
    return FlipboardManager.instance
            .apiClient
            .flapNetwork.updateBoardAddMagazines(boardSection.boardId, listOf(magazineSection.remoteId), boardSection.tocSection.version)
            .subscribeOnIo()
            .map(SuccessCountMapper)
            .onErrorReturn(ErrorCountMapper)
            .doOnNext { i: Int ->
                // Log association with magazine
                var builder = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
                // Private magazines are tagged private_mag, and all others public_mag.
                builder.set(UsageEvent.CommonEventData.type, if (magazineSection.tocSection._private) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
                builder.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
                builder.set(UsageEvent.CommonEventData.target_id, topicId)
                builder.set(UsageEvent.CommonEventData.section_id, boardSection.remoteId)
                // i is 1 after a successful update or 0 after an error, as set by
                // SuccessCountMapper and ErrorCountMapper.
                builder.set(UsageEvent.CommonEventData.success, i)
                builder.submit()
            }
}

/**
 * Overwrites the stored list with its JSON form; apply() writes to disk asynchronously.
 */
private fun saveGroupMagazinePromptList(list: List<String>) {
    val json = JsonHelper.toJson(list)
    FlipboardManager.instance.prefs.edit().putString("group_magazine_prompt_list", json).apply()
}

/**
 * Returns a mutable list so callers can remove entries before saving it back; a missing or blank
 * value yields an empty list.
 */
private fun loadGroupMagazinePromptList(): MutableList<String> {
    val json = PreferencesStore.getSharedPreferences().getString("group_magazine_prompt_list", null)
    // The TypeToken keeps the generic element type for Gson; the !! throws if fromJson returns
    // null.
    return if (!json.isNullOrBlank()) JsonHelper.fromJson(json, object : TypeToken<MutableList<String>>() {})!! else ArrayList<String>()
}

/**
 * Makes sure a topic board exists for rootTopicId and adds the magazine to it; topicTitle is used
 * only when a new board has to be created. doFinally runs on completion, error or disposal, so the
 * invitation flow opens even if fetching or creating the board failed.
 */
fun createGroupMagazine(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, topicTitle: String?) {
    FlipboardManager.instance
            .apiClient.flapNetwork.allBoards
            .subscribeOnIo()
            .flatMap  observer@{ boardsResponse: BoardsResponse ->
                val boardRoot = boardsResponse.results.find { section: TocSection -> section.rootTopic?.remoteid == rootTopicId }
                // No board exists for this topic yet, so one is created from topicTitle and
                // rootTopicId.
                if (boardRoot == null) {
                    return@observer FlipboardManager.instance
                            .apiClient
                            .flapNetwork
                            .createBoard(topicTitle, rootTopicId,
                                    listOf(rootTopicId))
                            .map(BoardResponseToSection)
                            .observeOnComputation()
                            .flatMap  flatMap@{ boardSection: Section ->
                                FlipboardManager.instance.currentUser.let { it.updateSectionPositions(it.sections, true) }

                                // Code 1 marks a created board; BoardCreationErrorHandler logs the
                                // same event with 0 on failure.
                                logTocSectionEvent("topical_board", 1, "home_carousel", boardSection.tocSection)
                                // Favoriting runs as its own separate subscription, so a failure
                                // there does not stop the magazine update.
                                Favorites.addFavorite(boardSection, "board_creation").subscribe(LoggingDisposableObserver())
                                // Update errors are already turned into 0 inside
                                // updateBoardWithMagazineSection, so doOnError below sees only
                                // failures from creating or mapping the board, or from this block.
                                return@flatMap boardSection.updateBoardWithMagazineSection(magazineSection, rootTopicId)
                            }
                            .doOnError(BoardCreationErrorHandler)
                }
                // For an existing board, the magazine is added directly, with no creation event
                // and no favoriting.
                return@observer Section(boardRoot).updateBoardWithMagazineSection(magazineSection, rootTopicId)
            }
            .doFinally { openMagazineCreateFlow(activity, magazineSection, rootTopicId) }
            .subscribe(LoggingDisposableObserver())
}

private fun openMagazineCreateFlow(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String) {
    shareSectionInvitation(activity, magazineSection, rootTopicId, "magazine_create")
}

/**
 * Refreshes local user, invite and feed state after an accepted invite, then confirms it with a
 * dialog.
 */
private fun showInviteAcceptedDialog(activity: FlipboardActivity, inviteId: String, section: Section) {
    // reload runs only for a logged-in user, but magazines are fetched in either case.
    if(FlipboardManager.instance.isLoggedIn) {
        FlipboardManager.instance.currentUser.reload()
    }
    FlipboardManager.instance.currentUser.fetchMagazines()
    InviteRepository.instance.removeInvite(inviteId)
    FeedRefresher.refresh(section, true, false)

    val dialog = MessageDialog().apply {
        setTitle(R.string.accept_invite_success_title)
        setMessage(R.string.accept_invite_success_subtitle)
        setPositiveButton(R.string.accept_invite_success_positive_button)
    }
    dialog.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * Does nothing when the repository has no invite under inviteId, and onSuccess then never runs.
 * onSuccess runs only after the server reports success, right after the confirmation dialog is
 * shown.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    val onInviteAccepted: () -> Unit = {
        showInviteAcceptedDialog(activity, inviteId, section)
        onSuccess.invoke()
    }
    val invite = InviteRepository.instance.getInvite(inviteId)
    if (invite != null) {
        // When SignInManager reports pending account details, a sign-in sheet comes first, and
        // acceptance follows only a login into an existing account.
        if(SignInManager.hasPendingAccountDetails()) {
            showLoggedOutInviteDialog(activity, invite) {
                acceptContributorInvite(activity, section, invite, onInviteAccepted)
            }
        } else {
            acceptContributorInvite(activity, section, invite, onInviteAccepted)
        }

    }
}

/**
 * logIn runs only when the login flow reports an existing account; cancelling or any other result
 * leaves the invite unaccepted.
 */
private fun showLoggedOutInviteDialog(activity: FlipboardActivity, invite: Invite, logIn: (() -> Unit)?) {
    val loggedOutPrompt = EduSheetBuilder.createFromText(activity,
        activity.getString(R.string.accept_invite_logged_out_title),
        activity.getString(R.string.accept_invite_logged_out_description, invite.title ?: ""),
        false).apply {
        setPrimaryAction(R.string.continue_button) {
            AccountLoginActivity.Launcher.startLoginFlow(activity, "invite",
                isLogin = true,
                requestCode = 10026) { result ->
                    if (result.loggedIntoExistingAccount) {
                        logIn?.invoke()
                    }
                }
         }
        setSecondaryAction(R.string.cancel_button)
    }
    loggedOutPrompt.show()
}

/**
 * The accept event is logged first, so it is recorded even when a missing target or token skips
 * the call below.
 */
private fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite, onSuccess: (() -> Unit)) {
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    // Runs in the activity's lifecycle scope, so the work is cancelled when the activity is
    // destroyed.
    activity.lifecycleScope.launch(Dispatchers.IO) {
        // A missing target or token ends the coroutine silently, and neither onSuccess nor the
        // failure dialog runs.
        val magazineTarget = invite.magazineTarget ?: return@launch
        val inviteToken = invite.inviteToken ?: return@launch
        // The repository call and both outcomes run on Dispatchers.Main, where the success dialog
        // can be shown.
        withContext(Dispatchers.Main) {
            val result = InviteRepository.instance.acceptInvite(magazineTarget, inviteToken)
            // A null result is treated as a failure, the same as an unsuccessful one; the result's
            // errormessage, if any, is passed on.
            if (result != null && result.success) {
                onSuccess.invoke()
            } else {
                showAcceptFailure(activity, result?.errormessage)
            }
        }
    }
}

/**
 * runOnUiThread runs the dialog at once when already on the UI thread, or posts it otherwise.
 */
private fun showAcceptFailure(activity: FlipboardActivity, errorMessage: String?) {
    val postToast = Runnable {
        showAcceptInviteAlertDialog(activity, errorMessage)
    }
    activity.runOnUiThread(postToast)
}

private fun showAcceptInviteAlertDialog(activity: FlipboardActivity, errorMessage: String?) {
    val dialog = MessageDialog().apply {
        setTitle(R.string.accept_invite_alert_title)
        // A server-supplied message is used when present; a null or empty one falls back to the
        // generic string.
        if(!errorMessage.isNullOrEmpty()) {
            setMessage(errorMessage)
        } else {
            setMessage(R.string.accept_invite_alert_message)
        }
        setPositiveButton(R.string.ok_button)
    }
    dialog.show(activity.supportFragmentManager, "accept_invite")
}

/**
 * Shows the invite's own failure message with a single OK button.
 */
fun showInvalidInviteDialog(activity: FlipboardActivity, invalidInvite: Invite) {
    val dialog = MessageDialog().apply {
        setTitle(R.string.accept_invite_alert_title)
        setMessage(invalidInvite.inviteFailureMessage)
        setPositiveButton(R.string.ok_button)
    }
    dialog.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * Offers to remove the current user from the section's contributors after a confirmation. Returns
 * silently if the user has no matching magazine, the magazine has no target, or the user is not
 * listed as a contributor.
 */
fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val remoteId = section.remoteId
    // The user's magazines are looked up by their "auth/" prefixed id
    val magazineId = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId
    // For example, remoteId abc is looked up as auth/abc, while auth/abc is used unchanged.
    val magazine = FlipboardManager.instance.currentUser.getMagazine(magazineId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val contributors = section.contributors
    val uid = FlipboardManager.instance.currentUser.uid
    // Matches on the current user's uid; a null contributors list counts as no match.
    val selfContributor = contributors?.find { it.userid == uid }
    if (selfContributor != null) {
        val dialog = MessageDialog().apply {
            setTitle(R.string.action_sheet_remove_self_from_contributors)
            setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.title))
            setPositiveButton(R.string.remove_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : DialogListener() {
                // Nothing is removed until the positive button is pressed.
                override fun onPositive(dialog: DialogFragment) {
                    section.removeContributor(magazineTarget, selfContributor, object : FlipboardRequestService.ResponseListener<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            FlipboardManager.instance.currentUser.fetchMagazines()
                            // If the magazine is still visible, its feed is refreshed in place;
                            // otherwise the activity is finished, but only while it is still
                            // running.
                            if (magazine.isMagazineVisible) {
                                FeedRefresher.refresh(section, false, false)
                            } else if (activity.isRunning) {
                                FlipboardManager.instance.postOnMainThread {
                                    activity.finish()
                                }
                            }
                        }

                        // The failure message is ignored in favour of a generic retry toast;
                        // lifecycleScope runs it on the main thread by default.
                        override fun onFailure(message: String?) {
                            activity.lifecycleScope.launch {
                                AppLogger.showToast(activity, R.string.please_try_again_later)
                            }
                        }
                    })
                }
            })
        }
        dialog.show(activity, "remove_self_from_contributors")
    }
}

/**
 * Stops the prompt for a section; remove drops only the first matching entry.
 */
fun removeFromPromptList(remoteId: String) {
    val promptList = loadGroupMagazinePromptList()
    promptList.remove(remoteId)
    saveGroupMagazinePromptList(promptList)
}

/**
 * Shows the group-magazine prompt for a section found in the stored list, then removes it so later
 * calls do nothing. The entry is dropped as soon as the prompt is shown, not when the user taps
 * it.
 */
fun showGroupMagazinePrompt(activity: FlipboardActivity, section: Section) {
    val promptList = loadGroupMagazinePromptList()
    if (promptList.any { it == section.remoteId }) {
        // The prompt attaches to the activity's content view, and a tap opens the magazine.
        showGroupPromptView(activity.findViewById<View>(android.R.id.content)!!, activity, R.string.group_magazine_prompt_message, R.string.view) { view ->
            onPromptViewClicked(activity, section, view)
        }
        // Only the first occurrence is removed, so a duplicated id would trigger the prompt again.
        promptList.remove(section.remoteId)
        saveGroupMagazinePromptList(promptList)
    }
}

/**
 * Opens the magazine first, then logs the view.
 */
private fun onPromptViewClicked(activity: FlipboardActivity, section: Section, view: View) {
    openSmartMagazine(activity, section)
    logMagazineView(section)
}
