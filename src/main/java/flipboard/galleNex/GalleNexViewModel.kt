/*
 * Backs a screen that creates a new magazine or edits an existing one. Compose state holds the
 * typed name, description and privacy, and save() picks a create or an update request depending on
 * whether section and magazine are set. Both paths run the network call on the IO scheduler, then
 * call onComplete and log usage events on the computation scheduler, and they clear isSaving when
 * the stream ends. The author helpers compare the magazine's author with the current user.
 */
package flipboard.galleNex

import android.graphics.drawable.Drawable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import app.boards.logMagazineVisibilityEvent
import app.boards.recordMagazineEdit
import flipboard.io.Favorites
import flipboard.model.Magazine
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver

/**
 * getAvatarUrl is called once, at construction, with "flipboard" to build the fallback avatar.
 */
class GalleNexViewModel(
    private val currentUserName: () -> String,
    private val getAvatarUrl: (String) -> String,
    private val getAvatarDrawable: (String, Int) -> Drawable
) : ViewModel() {
    /**
     * When true, a newly created magazine is also added as a favorite section; edits ignore this
     * flag.
     */
    var isSectionCreation: Boolean = false
    /**
     * Sent with every usage event; the edit logs send an empty string when it is null.
     */
    var navFrom: String? = null
    var originSource: String? = null
    /**
     * Together with section, this selects edit mode in save(); both author helpers also read it.
     */
    var magazine: Magazine? = null
    var section: Section? = null
    var eventData: UsageEvent.MethodEventData? = null
    var sectionId: String? = null
    /** Whether the caller asked for the new magazine to be added to the home feed as well. */
    var addToHome: Boolean = false

    fun shouldAddToHome(): Boolean = addToHome

    private var defaultAvatarUrl: String = getAvatarUrl("flipboard")

    //Temporary states for editing
    var nameState by mutableStateOf(TextFieldValue("", selection = TextRange(0)))
    var descriptionState by mutableStateOf(TextFieldValue("", selection = TextRange(0)))
    var isPrivate by mutableStateOf(false)
    /**
     * Set to true as a request starts and back to false in doFinally, after either success or
     * error.
     */
    var isSaving by mutableStateOf(false)

    /**
     * Returns the author's image only when a magazine is set and its author's userid differs from
     * the current user's. With no magazine, or the user's own magazine, it returns
     * defaultAvatarUrl.
     */
    fun getAuthorAvatarUrl(): String {
        val magazine: Magazine? = magazine
        return if (magazine != null &&
            magazine.author?.userid != FlipboardManager.getInstance().currentUser.userId
        ) {
            magazine.author.authorImage.smallestAvailableUrl
        } else {
            defaultAvatarUrl
        }
    }

    /**
     * Uses the same author test as getAuthorAvatarUrl. For the current user, or when no magazine
     * is set, a name N becomes "N (You)" unless withYouAppended is false.
     */
    fun getAuthorDisplayName(withYouAppended: Boolean = true): String {
        return magazine?.let {
            if (it.author?.userid != FlipboardManager.getInstance().currentUser.userId) {
                it.author.authorDisplayName!!
            } else {
                if (withYouAppended) {
                    "${currentUserName()} (You)"
                } else {
                    currentUserName()
                }
            }
        } ?: if (withYouAppended) {
            "${currentUserName()} (You)"
        } else {
            currentUserName()
        }
    }

    /**
     * Records up to two events with the same result code: one if the name or description changed
     * and one if privacy changed. Nothing is recorded when neither changed. Callers pass 1 for
     * success and 0 for failure.
     */
    private fun logEdits(
        inputSection: Section,
        eventResult: Int,
        nameOrDescriptionChanged: Boolean,
        privacyChanged: Boolean
    ) {
        if (nameOrDescriptionChanged) {
            recordMagazineEdit(
                inputSection,
                UsageEvent.EventDataType.edit_title_description,
                eventData,
                navFrom ?: "",
                eventResult
            )
        }
        if (privacyChanged) {
            recordMagazineEdit(
                inputSection,
                UsageEvent.EventDataType.edit_privacy,
                eventData,
                navFrom ?: "",
                eventResult
            )
        }
    }

    /**
     * The chain creates the magazine on the server, turns a null magazine into an error and adds
     * the magazine to the current user. When isSectionCreation is set, it also adds the magazine
     * as a favorite and then maps back to the same magazine.
     */
    private fun createNewMagazine(onComplete: (Magazine?, Throwable?) -> Unit) {
        isSaving = true
        val magazineVisibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

        // Only the description goes through nullIfBlank; the name is sent as typed.
        val tasks = FlipboardManager.getInstance().apiClient.flapNetwork
            .galleNex(
                nameState.text,
                descriptionState.text.nullIfBlank(),
                magazineVisibility.key
            )
            .subscribeOnIo()
            .map {
                it.magazine
                    ?: throw IllegalArgumentException("Server sent a null magazine")
            }
            .flatMap { magazine ->
                FlipboardManager.getInstance().currentUser.addMagazine(magazine)
                if (isSectionCreation) {
                    Favorites.addFavorite2(
                        Section(
                            magazine.remoteid,
                            "magazine",
                            magazine.title,
                            "flipboard",
                            null,
                            magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ), "magazine_creation"
                    ).map {
                        magazine
                    }
                } else {
                    Observable.just(magazine)
                }
            }

        // onComplete runs before the matching visibility event is logged. A failure logs success =
        // 0 with no magazine details.
        tasks
            .observeOnComputation()
            .doOnError { error ->
                onComplete(null, error)
                logMagazineVisibilityEvent(
                    magazineVisibility,
                    success = 0,
                    navFrom = navFrom,
                    magazineDescriptionLength = null
                )
            }
            .doOnNext { magazine ->
                onComplete(magazine, null)
                logMagazineVisibilityEvent(
                    magazineVisibility,
                    success = 1,
                    navFrom = navFrom,
                    magazineDescriptionLength = magazine.description?.length,
                    magazineId = magazine.remoteid,
                    magazineName = magazine.title,
                )
            }
            .doFinally {
                isSaving = false
            }
            .subscribe(LoggingDisposableObserver())
    }

    private fun updateMagazine(
        inputSection: Section,
        magazine: Magazine,
        onComplete: (Magazine?, Throwable?) -> Unit
    ) {
        isSaving = true
        val name = nameState.text
        val description = descriptionState.text
        // Both change flags are computed before the request, because a successful response
        // overwrites title, description and visibility, and comparing afterwards would find no
        // change. Example: same title, edited description and unchanged privacy give true and
        // false, so only the title/description event is logged.
        val nameOrDescriptionChanged = !(name == magazine.title && description == magazine.description)
        val magazineVisibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val privacyChanged = magazineVisibility != magazine.magazineVisibility
        // The contributor-invite setting is sent back unchanged.
        val task = FlipboardManager.getInstance().apiClient.flapNetwork
            .updateMagazine(
                magazine.magazineTarget,
                magazineVisibility.key,
                name,
                description,
                magazine.magazineContributorsCanInviteOthers
            )
            .subscribeOnIo()
            .observeOnComputation()
        task.doOnNext { response ->
            if (response.success) {
                // The local magazine changes only after the server confirms the update. It is then
                // stored on the current user, and the section's feed is refreshed.
                magazine.title = name
                magazine.description = description
                magazine.magazineVisibility = magazineVisibility
                FlipboardManager.getInstance().currentUser.replaceMagazine(magazine)
                FeedRefresher.refresh(inputSection, true, false)
                logEdits(inputSection, 1, nameOrDescriptionChanged, privacyChanged)
                onComplete(magazine, null)
            } else {
                logEdits(inputSection, 0, nameOrDescriptionChanged, privacyChanged)
                onComplete(null, RuntimeException("Magazine Update Failed"))
            }
        }
            .doOnError { error ->
                logEdits(inputSection, 0, nameOrDescriptionChanged, privacyChanged)
                onComplete(null, error)
            }
            .doFinally {
                isSaving = false
            }.subscribe(LoggingDisposableObserver())
    }

    /**
     * Edit mode needs both section and magazine. If section is set but magazine is null, the inner
     * let yields null, so the elvis still runs createNewMagazine.
     */
    fun save(onComplete: (Magazine?, Throwable?) -> Unit) {
        section?.let { inputSection ->
            magazine?.let { inputMagazine ->
                updateMagazine(inputSection, inputMagazine, onComplete)
            }
        } ?: createNewMagazine(onComplete)
    }

    /**
     * Resets the editing states to empty text and public; isSaving and the plain fields keep their
     * values.
     */
    override fun onCleared() {
        super.onCleared()
        nameState = TextFieldValue("", selection = TextRange(0))
        descriptionState = TextFieldValue("", selection = TextRange(0))
        isPrivate = false
    }
}
