/*
 * Holds the state behind a magazine info screen and carries out the actions the screen triggers.
 * setSection fills every flow from a Section. refreshMagazine then reloads the title, image,
 * description, contributors and invite state from the repository, using the stored target and
 * remote id. Following a user and removing a contributor do nothing until setSection has set
 * magazineTarget; like accepting an invite, they call refreshMagazine on success. Dialog
 * visibility and the notification switches are plain Compose state set by the UI.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import an.MagazineApiRepository
import app.boards.shareSectionInvitation
import app.boards.showDeleteMagazineDialog
import app.commentary.CommentaryMapper.toCommentaryFromModel
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import gallenex.ui.GalleNexPresenter
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.acceptInvite
import flipboard.model.Magazine.Author
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardRequestService
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import magazines.MagazineRepository
import invite.InviteRepository

class MagazineInfoViewModel(
    val magazineRepository: MagazineApiRepository,
    private val coreMagazineRepository: MagazineRepository,
    val openSectionLink: (Context, ValidSectionLink, String?) -> Unit
) : ViewModel() {

    /**
     * Computed only by followInfoForSection and pushed into followInfo by setSection;
     * refreshMagazine leaves it as it was.
     */
    enum class FollowState {
        Follow,
        Unfollow,
        Owner,
        None,
    }

    /**
     * Computed by inviteForSection; setSection and refreshMagazine both emit it into invite after
     * the contributor list has set canInvite.
     */
    enum class InviteState {
        InviteOthers,
        Leave,
        Verify,
        None
    }

    /**
     * Keys the repository fetches and gates following and contributor removal; it stays null until
     * setSection resolves it, and while it is null those calls do nothing.
     */
    val magazineTarget = MutableStateFlow<String?>(null)
    /**
     * Always stored with the auth/ prefix by setSection; it keys the contributor fetch, the invite
     * lookup and notification updates.
     */
    val magazineRemoteId = mutableStateOf<String?>(null)
    val title = MutableStateFlow("")
    val imageUrl = MutableStateFlow<String?>(null)
    val description = MutableStateFlow("")
    val canFollow = MutableStateFlow(false)
    val isAuthor = MutableStateFlow(false)
    val following = MutableStateFlow(false)
    /**
     * True only when the signed-in user appears in the loaded contributor list; set by
     * updateContributorList.
     */
    val canInvite = MutableStateFlow(false)
    val contributors = MutableStateFlow<List<Commentary>>(emptyList())
    val userCommentary = MutableStateFlow<Commentary?>(null)
    val author = MutableStateFlow<Author?>(null)
    val followInfo = MutableStateFlow(FollowState.None)
    val invite = MutableStateFlow(InviteState.None)
    val selectedCommentary = mutableStateOf<Commentary?>(null)

    /**
     * Private, so the UI changes these only through setPushEnabled and setNotificationsEnabled and
     * reads them through the getters below; they are separate from notificationsToggle, which is
     * the value sent to the repository.
     */
    private val _pushEnabled = mutableStateOf(false)
    private val _notificationsEnabled = mutableStateOf(false)
    val notificationsToggle = mutableStateOf(false)

    val isPushEnabled: Boolean get() = _pushEnabled.value
    val isNotificationsEnabled: Boolean get() = _notificationsEnabled.value

    /**
     * Checks run in priority order: isAuthor=true, following=true gives Owner, and false, true,
     * false gives Unfollow; the result is None only when all three are false.
     */
    private fun followInfoForSection(isAuthor: Boolean, following: Boolean, canFollow: Boolean): FollowState {
        return when {
            isAuthor -> FollowState.Owner
            following -> FollowState.Unfollow
            canFollow -> FollowState.Follow
            else -> FollowState.None
        }
    }

    /**
     * Order decides the result: canInvite wins even when a pending invite exists. Otherwise a
     * stored invite that is non-null and not invalidInvite gives Verify, and Leave needs neither.
     * The invite is read from InviteRepository on every call.
     */
    private fun inviteForSection(canInvite: Boolean, sectionId: String?, isContributor: Boolean): InviteState {
        val invite = InviteRepository.instance.getInvite(sectionId)
        return when {
            canInvite -> InviteState.InviteOthers
            invite != null && invite != invalidInvite -> InviteState.Verify
            isContributor -> InviteState.Leave
            else -> InviteState.None
        }
    }

    /**
     * Builds a new Author, taking the name, image and username from meta and the user id from
     * tocSection.
     */
    private fun Section.toAuthor(): Author {
        val contributor = Author()
        contributor.authorDisplayName = meta.authorDisplayName
        contributor.userid = tocSection.userid
        contributor.authorImage = meta.authorImage
        contributor.authorUsername = meta.authorUsername
        return contributor
    }

    /**
     * Prefers the target in the section's metadata; if that is null, it looks up the user's
     * magazine by the auth-prefixed remote id and takes its target, giving null when none is
     * found.
     */
    private suspend fun resolveMagazineTarget(section: Section): String? {
        val magazineTarget = section.meta.magazineTarget
        if (magazineTarget != null) {
            return magazineTarget
        }

        val remoteId = section.authSectionKey
        val localSection = FlipboardManager.instance.user.findMagazineByRemoteId(remoteId)
        return localSection?.magazineTarget
    }

    /**
     * Adds the auth/ prefix only when it is missing: remoteId abc becomes auth/abc, while auth/abc
     * stays as is, so no id gets the prefix twice.
     */
    private val Section.authSectionKey: String
        get() {
            val remoteId = this.remoteId
            return if (!remoteId.startsWith("auth/")) {
                "auth/$remoteId"
            } else {
                remoteId
            }
        }

    /**
     * Nothing happens without a target or when the fetch returns null.
     */
    fun refreshMagazine() {
        viewModelScope.launch {
            val target = magazineTarget.value ?: return@launch
            val response = magazineRepository.fetchMagazine(target) ?: return@launch

            title.value = response.title ?: ""
            // Image and description are written only when the response carries them, so a missing
            // value keeps the one shown before, whereas a null title clears the title to empty.
            response.image?.largestAvailableUrl?.let { imageUrl.emit(it) }
            response.description?.let { description.emit(it) }

            val sessionUser = FlipboardManager.instance.user
            // Without a remote id the coroutine stops here, after the header fields were already
            // updated, and contributors and invite stay as they were.
            val contributorsResponse = magazineRepository.fetchContributors(magazineRemoteId.value ?: return@launch)
            updateContributorList(contributorsResponse, sessionUser.uid)

            invite.emit(inviteForSection(isAuthor.value, magazineRemoteId.value, canInvite.value))
        }
    }

    fun onMagazineViewed(activity: FlipboardActivity, section: Section) {
        showDeleteMagazineDialog(
            activity,
            section,
            UsageEvent.MethodEventData.magazine_view,
            "magazine_view",
            section.meta.magazineTarget
        )
    }

    fun openMagazine(activity: FlipboardActivity, section: Section, activityResultLauncher: ActivityResultLauncher<Intent>) {
        // Launches the edit screen only when a magazine is found or fetched for the section's
        // target; otherwise the call does nothing.
        val magazine = FlipboardManager.instance.user.findMagazineByTargetOrFetch(section.meta.magazineTarget)
        if (magazine != null) {
            activityResultLauncher.launch(
                GalleNexPresenter.createEditIntent(
                    activity,
                    section,
                    magazine,
                    UsageEvent.MethodEventData.magazine_view,
                    "magazine_view"
                )
            )
        }
    }

    fun subscribeSection(section: Section) {
        // Passes the raw remoteId here, not the auth-prefixed key used elsewhere in this class.
        FlipboardManager.instance.user.followSectionAsync(section, true, true, "magazine_view", null, null, section.remoteId, null)
    }

    /**
     * Follows the signed-in user's own id through the same path as a selected contributor, so it
     * also needs magazineTarget and refreshes on success.
     */
    fun followSectionForUser(section: Section) {
        val userId = FlipboardManager.instance.user.uid
        applySectionFollow(section, userId)
    }

    /**
     * The toggle changes at once, before the repository call; with a null remote id the change
     * stays local, and this method does not revert the toggle if the update fails.
     */
    fun onNotificationsToggleChanged(enabled: Boolean) {
        notificationsToggle.value = enabled
        viewModelScope.launch {
            magazineRemoteId.value?.let { remoteId ->
                coreMagazineRepository.updateNotifications(enabled, listOf(remoteId))
            }
        }
    }

    /**
     * Maps the models to UI commentary, then takes userCommentary as the first entry with the
     * user's id and sets canInvite from its presence; an empty list leaves them null and false.
     */
    private suspend fun updateContributorList(contributors: List<flipboard.model.Commentary>, userId: String) {
        this.contributors.value = contributors.map { it.toCommentaryFromModel() }
        userCommentary.value = this.contributors.value.firstOrNull { it.userId == userId }
        this.canInvite.value = userCommentary.value != null
    }

    /**
     * A null contributor, or one without a user id, is ignored.
     */
    fun onContributorSelected(section: Section, selectedContributor: Commentary?) {
        selectedContributor?.userId?.let { userId ->
            applySectionFollow(section, userId)
        }
    }

    fun openMagazineSettings(activity: FlipboardActivity, section: Section) {
        shareSectionInvitation(activity, section, null, "magazine_view")
    }

    /**
     * magazineTarget is set first so that actions started afterwards can run.
     * updateContributorList runs before the invite is computed because it sets canInvite, which
     * that computation reads.
     */
    fun setSection(section: Section) {
        viewModelScope.launch {
            val remoteId = section.authSectionKey
            val user = FlipboardManager.instance.user

            magazineTarget.value = resolveMagazineTarget(section)
            magazineRemoteId.value = remoteId
            title.emit(section.title ?: "")
            imageUrl.emit(section.imageUrl)
            description.emit(section.description ?: "")
            isAuthor.value = section.isAuthorOf(user)
            following.value = section.isFollowed
            canFollow.value = section.canFollow(user)
            // Computed from the three flags just set, so it matches this section and not an
            // earlier one.
            followInfo.emit(followInfoForSection(isAuthor.value, following.value, canFollow.value))

            val contributors = section.contributors ?: emptyList()
            updateContributorList(contributors, user.uid)
            invite.emit(inviteForSection(isAuthor.value, magazineRemoteId.value, canInvite.value))
            author.value = section.toAuthor()
            // Read last, so the switch shows the setting stored for the auth-prefixed id.
            notificationsToggle.value = coreMagazineRepository.getNotificationsEnabled(remoteId)
        }
    }

    /**
     * The target is not passed on; its presence only decides whether the follow request is sent.
     * Failures are dropped, and only success reloads the screen.
     */
    private fun applySectionFollow(section: Section, userId: String) {
        magazineTarget.value?.let { target ->
            section.followForUser(userId, object : FlipboardRequestService.RequestCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>?) {
                    refreshMagazine()
                }

                override fun onFailure(message: String?) {
                    // Failures leave the current state unchanged.
                }
            })
        }
    }

    fun setPushEnabled(value: Boolean) {
        _pushEnabled.value = value
    }

    fun setNotificationsEnabled(value: Boolean) {
        _notificationsEnabled.value = value
    }

    fun removeFromMagazine(section: Section) {
        FlipboardManager.instance.user.unfollowSectionSimple(section, true, "magazine_view", null, null)
    }

    fun openMagazineSectionDialog(activity: FlipboardActivity, section: Section) {
        // Accepts the invite for the auth-prefixed key, and the screen reloads through the
        // callback.
        acceptInvite(activity, section, section.authSectionKey) { refreshMagazine() }
    }

    // The confirmations of the info screen: removing a contributor and leaving the magazine.
    /** The contributor the remove confirmation asks about; null when none is pending. */
    val contributorToRemove = mutableStateOf<Commentary?>(null)
    /**
     * Flags for the two confirmations; the UI reads them through the getters and changes them only
     * with the setters below.
     */
    private val _showConfirmRemoveContributor = mutableStateOf(false)
    private val _showConfirmLeaveMagazine = mutableStateOf(false)
    val showConfirmRemoveContributor: Boolean get() = _showConfirmRemoveContributor.value
    val showConfirmLeaveMagazine: Boolean get() = _showConfirmLeaveMagazine.value

    fun setRemoveContributorDialogVisible(visible: Boolean) {
        _showConfirmRemoveContributor.value = visible
    }

    fun setLeaveMagazineDialogVisible(visible: Boolean) {
        _showConfirmLeaveMagazine.value = visible
    }

    /** Takes [contributor] off the magazine; once the server did it, the info is loaded again. */
    fun removeContributor(section: Section, contributor: Commentary?) {
        // Nothing is sent when no contributor is given or it has no user id.
        val userId = contributor?.userId ?: return
        removeFromContributors(userId)
    }

    /** The user stops contributing to the magazine; once the server did it, the info is loaded again. */
    fun leaveMagazine(section: Section) {
        // Leaving uses the same server call as removing a contributor, with the signed-in user's
        // id.
        removeFromContributors(FlipboardManager.instance.user.uid)
    }

    private fun removeFromContributors(userId: String) {
        // Without a target nothing is sent; the screen reloads only when the repository returns
        // true, so a false result leaves the list as shown.
        val target = magazineTarget.value ?: return
        viewModelScope.launch {
            if (magazineRepository.removeContributor(target, userId)) {
                refreshMagazine()
            }
        }
    }

    /** The user owns the magazine: its author is the user. */
    private fun Section.isAuthorOf(user: flipboard.service.SocialService): Boolean = tocSection.userid != null && tocSection.userid == user.uid

    /** Anyone but the magazine's author may follow it. */
    private fun Section.canFollow(user: flipboard.service.SocialService): Boolean = !isAuthorOf(user)

    /** Follows the user [userId] on Flipboard; [callback] hears the outcome. */
    private fun Section.followForUser(userId: String, callback: FlipboardRequestService.RequestCallback<Map<String, Any>>) {
        // The request runs on the RxJava io scheduler and the callback fires on the Android main
        // thread. A response with success=false reaches onFailure with a null message, a thrown
        // error reaches it with the error's message, and onSuccess always gets an empty map.
        FlipboardManager.instance.apiClient.flapNetwork.follow(listOf(userId), "flipboard", null)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.success) callback.onSuccess(emptyMap()) else callback.onFailure(null)
            }, { error -> callback.onFailure(error.message) })
    }
}
