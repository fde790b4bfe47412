/*
 * Runs a bottom-sheet flow for creating either a board built from chosen sources or a magazine of
 * type plain or group. A `ViewFlipper` shows three pages in turn: the title form, a sources picker
 * and a search page. The `mode` property records which page is shown, links back to the previous
 * page and owns that page's back handler. The create button's click handler branches on `mode`,
 * and the two network paths (`createBoard` and `createMagazine`) post bus events, can add a
 * favorite, and return the new id as the activity result before the sheet animates out.
 * `MagazineLauncher.launch` writes the intent extras that `onCreate` reads.
 */
package flipboard.galleNex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.SwitchCompat
import ads.DialogFactory
import ads.PerfTracer
import app.boards.MagazineEventFactory
import app.boards.logBagFeedEvent
import app.boards.logMagazineVisibilityEvent
import app.dialog.ErrorDialog
import messages.AppLogger
import app.rx.LoggingDisposableObserver
import app.search.SearchView2
import app.sources.SourcesPresenter
import app.util2.getColorCompat
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.findActivityView
import flipboard.io.Favorites
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.MagazineSectionEvent
import flipboard.service.MagazineVisibility
import flipboard.service.MaximumBoardsException
import flipboard.service.Section
import flipboard.service.UserSession
import io.reactivex.rxjava3.core.Observable
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding4.widget.textChanges

class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * Filled from intent extras in `onCreate`. `addToHome` also decides whether a favorite is
     * added after creation and is echoed back in the result intent.
     */
    private var addToHome: Boolean = false
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    private var navFrom: String? = null

    private val contentSheetView: View by findActivityView(R.id.create_magazine_content)
    private val spaceView: View by findActivityView(R.id.create_magazine_space)
    val titleView: FLEditText by findActivityView(R.id.create_magazine_title)
    private val descriptionView: FLEditText by findActivityView(R.id.create_magazine_description)
    private val createButton: IconButton by findActivityView(R.id.create_magazine_button)
    private val privacyTextView: TextView by findActivityView(R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by findActivityView(R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by findActivityView(R.id.create_magazine_mode_text)
    private val viewFlipper: ViewFlipper by findActivityView(R.id.create_magazine_view_flipper)

    /**
     * The initializer does not run the setter, so no views are touched before `setContentView`.
     * Every later assignment runs the setter and must happen after the layout is set.
     */
    var mode: PageMode = PageMode.PrivateMode()
        set(value) {
            // The old page's back listener is dropped only when moving to the same or a lower page
            // index. For example, Contributors (2) to Sources (1) unregisters the Contributors
            // listener. Going Private (0) to Sources (1) keeps it, which is harmless because
            // index-0 modes carry no listener.
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.let { unregisterOnBackPressedListener(it) }
            }
            val isPrivate = value is PageMode.PrivateMode
            if (isPrivate) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            field = value
            // `pageIndex` is used directly as the flipper child position, so page views must be
            // added to the flipper in index order.
            viewFlipper.displayedChild = value.pageIndex
            value.onBackPressedListener?.let { registerOnBackPressedListener(it) }

            privacyToggle.visibility = if (isPrivate) View.INVISIBLE else View.VISIBLE

            modeTextView.setText(
                if (isPrivate) R.string.make_a_magazine_for_specific_sources_title
                else if (value is PageMode.GroupMode) R.string.make_a_magazine_for_sharing_in_group_title
                else R.string.make_a_magazine_for_collecting_title
            )
        }
    /**
     * The search page view, non-null only while `ContributorsMode` is shown, so
     * `returnToPreviousMode` knows what to remove.
     */
    private var presenterView: View? = null
    /**
     * Ids of the sources picked on the sources page. They are sent to `createBoard` and decide the
     * button color after leaving the search page.
     */
    private var sourceIds: List<String> = emptyList()

    override fun getScreenName(): String {
        return "create_custom_magazine"
    }

    override fun finish() {
        // Only the form sheet is moved when page 0 is shown; otherwise the whole flipper slides.
        // The offset of view height plus button height puts it fully below the screen.
        val actionView = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        actionView.animate()
            .translationY(actionView.height.toFloat() + createButton.height)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The real finish is delayed until the slide-out ends, and the zero transition
                    // stops a window animation from playing on top of it.
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })
        createButton.animate()
            .translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back is routed through the same close check as tapping the empty space above the sheet,
        // so unsaved input triggers the discard prompt.
        handleClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle: String? = intent.getStringExtra("extra_prefill_title")
        // This is null when the extra is absent, and true only when it equals the private key.
        val prefillPrivate: Boolean? = intent.getStringExtra("extra_prefill_magazine_visibility")?.run {
            this == MagazineVisibility.privateMagazine.key
        }
        val magazineType: Int = intent.getIntExtra("magazine_type", 0)
        // Any `magazine_type` other than 1 or 2, including `Board` (0), starts in `PrivateMode`,
        // which leads to the sources page and `createBoard`.
        if (magazineType == MagazineType.Magazine.key) {
            mode = PageMode.MagazineMode()
        } else if (magazineType == MagazineType.GroupMagazine.key) {
            mode = PageMode.GroupMode()
        } else {
            mode = PageMode.PrivateMode()
        }
        // An explicit prefill wins. `launch` sends public by default, giving unchecked. Only when
        // no visibility extra is present does a group magazine default to checked.
        privacyToggle.isChecked = prefillPrivate ?: (mode is PageMode.GroupMode)

        spaceView.setOnClickListener { handleClose() }
        // RxBinding emits the current text on subscribe, so the button color is set at once.
        // `distinctUntilChanged` means color and error are touched only when the title flips
        // between blank and non-blank.
        titleView.textChanges()
            .map { !it.isBlank() }
            .distinctUntilChanged()
            .doOnNext {
                updateCreateButtonColor(it)
                titleView.error = null
            }
            .subscribe()

        // This runs after the subscription, so a prefilled title immediately brightens the button.
        if (prefillTitle != null) {
            titleView.setText(prefillTitle)
        }
        titleView.requestFocus()
        // The label is set once here. `showSourcesPage` and `resetToPrivateMode` change it later
        // for the board flow.
        createButton.setText(if (mode is PageMode.GroupMode) R.string.invite_contributors_short_button else R.string.next_button)
        createButton.setOnClickListener {
            val titleText = titleView.text
            // Only a zero-length title is rejected here. Otherwise the current mode picks the
            // action: the sources page, creating the board, leaving search, or creating the
            // magazine.
            if (titleText.toString().length == 0) {
                titleView.requestFocus()
                titleView.error = getString(R.string.name_your_magazine_error)
            } else {
                when (mode) {
                    is PageMode.PrivateMode -> {
                        showSourcesPage()
                    }
                    is PageMode.SourcesMode -> {
                        createBoard(titleView.text.toString(), descriptionView.text.toString(), sourceIds)
                    }
                    is PageMode.ContributorsMode -> {
                        returnToPreviousMode()
                    }
                    is PageMode.GroupMode, is PageMode.MagazineMode -> {
                        createMagazine()
                    }
                }
            }
        }

        // This is posted so it runs after layout, when the view heights used for the start offset
        // are measured rather than zero.
        contentSheetView.post { animateIn() }
        MagazineEventFactory.trackMagazineCreate(sectionId, rootTopicId, navFrom)
    }

    private fun animateIn() {
        val contentSheetView = contentSheetView
        val createButton = createButton
        // The sheet and button start pushed below by their own heights and slide to zero over 300
        // ms, mirroring `finish`.
        contentSheetView.translationY = (contentSheetView.height.toFloat() + createButton.height)
        contentSheetView.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
        createButton.translationY = createButton.height.toFloat()
        createButton.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
    }

    private fun updateCreateButtonColor(enabled: Boolean) {
        createButton.setTextColor(getColorCompat(if (enabled) R.color.white else R.color.white_50))
    }

    private fun createBoard(title: String, description: String, list: List<String>) {
        createButton.showLoading(getString(R.string.create_magazine_progress_text))
        // A blank description is sent as null. The `flatMap` posts `BoardCreatedEvent` with the
        // first result's id, then either waits for the favorite to be added and re-emits the same
        // response, or passes it straight on. An empty results list throws in `first()` and
        // reaches the error branch.
        FlipboardManager.instance.apiClient.flapNetwork
                .createBagBoard(title, if (description.isBlank()) null else description, list)
                .subscribeOnIo()
                .flatMap { createBoardsResponse ->
                    UserSession.sectionPositionBus.post(
                        BoardCreatedEvent(
                            FlipboardManager.instance.currentUser,
                            createBoardsResponse.results.first().remoteid
                        )
                    )
                    if (addToHome) {
                        Favorites.addFavorite2(Section(createBoardsResponse.results.first()), "board_creation")
                            .map { createBoardsResponse }
                    } else {
                        Observable.just(createBoardsResponse)
                    }
                }
                .observeOnComputation()
                .doAfterTerminate { createButton.hideLoading() }
                .doOnError {
                    logBagFeedEvent("bag_feed", 0, navFrom)
                    // A `MaximumBoardsException` gets its own message; every other failure gets
                    // the generic retry text.
                    val messageRes = if (it is MaximumBoardsException) R.string.home_maximum_number_error_message else R.string.please_try_again_later
                    val errorDialog = ErrorDialog()
                    errorDialog.setTitle(R.string.compose_upload_failed_title)
                    errorDialog.setMessage(messageRes)
                    errorDialog.show(this, "error_creating_board")
                    it.printStackTrace()
                }
                .doOnNext {
                    val section = it.results[0]
                    // The second argument is 1 on success and 0 in the error branch above.
                    logBagFeedEvent("bag_feed", 1, navFrom, section)
                    val intent = Intent()
                    intent.putExtra("magazine_id", section.remoteid)
                    intent.putExtra("add_to_home", addToHome)
                    // Callers read magazine_id and add_to_home from this intent.
                    setResult(RESULT_OK, intent)
                    finish()
                }
                .subscribe(LoggingDisposableObserver())
    }

    private fun createMagazine() {
        // The toggle state at tap time fixes the visibility sent to the server and used in both
        // log calls.
        val visibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(R.string.create_magazine_progress_text))
        FlipboardManager.instance.apiClient.flapNetwork
                .galleNex(titleView.text.toString(), descriptionView.text?.nullIfBlank()?.toString(), visibility.key)
                .subscribeOnIo()
                .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
                .flatMap { magazine ->
                    FlipboardManager.instance.currentUser.addMagazine(magazine)
                    if (addToHome) {
                        // The favorite section is marked private from the magazine's returned
                        // visibility, not from the toggle.
                        Favorites.addFavorite2(
                            Section(
                                magazine.remoteid,
                                "magazine",
                                magazine.title,
                                "flipboard",
                                null,
                                magazine.magazineVisibility == MagazineVisibility.privateMagazine
                            ), "magazine_creation"
                        ).map { magazine }
                    } else {
                        Observable.just(magazine)
                    }
                }
                .observeOnComputation()
                .doFinally { createButton.hideLoading() }
                .doOnError {
                    logMagazineVisibilityEvent(visibility, 0, navFrom, null)
                    val errorDialog = ErrorDialog()
                    errorDialog.setTitle(R.string.compose_upload_failed_title)
                    errorDialog.setMessage(R.string.please_try_again_later)
                    errorDialog.show(this, "error_creating_magazine")
                    it.printStackTrace()
                }
                .doOnNext { magazine ->
                    if (mode is PageMode.GroupMode) {
                        val currentUser = FlipboardManager.instance.currentUser
                        // An existing section for the new id is reused; otherwise one is built
                        // from the magazine fields.
                        val section = currentUser.findSection(magazine.remoteid)
                            ?: Section(
                                magazine.remoteid, magazine.feedType, magazine.title, magazine.service,
                                magazine.imageURL, !magazine.isMagazineVisible
                            )
                        val topicId = rootTopicId
                        // The group section event is posted only when a non-blank root topic id
                        // arrived in the intent.
                        if (topicId != null && !topicId.isBlank()) {
                            UserSession.sectionPositionBus.post(
                                MagazineSectionEvent(
                                    currentUser, section,
                                    topicId, title
                                )
                            )
                        }
                    }

                    logMagazineVisibilityEvent(
                        visibility, 1, navFrom, magazine.description?.length,
                        magazine.remoteid,
                        magazine.title
                    )
                    val intent = Intent()
                    intent.putExtra("magazine_id", magazine.remoteid)
                    intent.putExtra("add_to_home", addToHome)
                    if (mode is PageMode.GroupMode) {
                        // This extra is added only for group magazines, so callers can tell them
                        // apart from plain ones.
                        intent.putExtra("magazine_was_group", true)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }
                .subscribe(LoggingDisposableObserver())
    }

    private fun showSourcesPage() {
        // The first callback fires on each selection change: with zero sources the button dims,
        // and the ids are stored for `createBoard`. The second callback opens the search page for
        // this presenter.
        val presenter = SourcesPresenter(
            this,
            { list ->
                updateCreateButtonColor(!list.isEmpty())
                sourceIds = list.map { it.sourceId }
            }) { showPresenterView(it) }

        // This becomes flipper child 1, matching `SourcesMode.pageIndex`.
        viewFlipper.addView(presenter.view)
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out))
        // The back listener returns to the form by removing this presenter's view. The button
        // starts dim because no source is picked yet.
        mode = PageMode.SourcesMode(mode) { resetToPrivateMode(presenter) }
        createButton.setText(R.string.done_button)
        updateCreateButtonColor(false)
        AppLogger.logViewImpression(createButton)
    }

    private fun resetToPrivateMode(sourcesPresenter: SourcesPresenter): Boolean {
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out))
        // The presenter view is removed so the next `showSourcesPage` can add a new one at index
        // 1.
        viewFlipper.removeView(sourcesPresenter.view)
        createButton.setText(R.string.next_button)
        updateCreateButtonColor(true)
        mode = PageMode.PrivateMode()
        // `true` is the value handed back to the back-press listener mechanism.
        return true
    }

    private fun showDiscardDialog() {
        DialogFactory.create(MaterialAlertDialogBuilder(this), R.string.magazine_editing_discard_changes_prompt)
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ -> finish() }
            .setNegativeButton(R.string.cancel_button) { _, _ -> }
            .show()
    }

    private fun handleClose() {
        // Closes without asking only when the button is disabled and no description was entered
        if (!createButton.isEnabled) {
            val text = descriptionView.text
            // Null and blank text both count as no description.
            if (text == null || text.isBlank()) {
                finish()
                return
            }
        }
        // The dialog's positive button calls the animated `finish`; cancel just dismisses it.
        showDiscardDialog()
    }

    private fun showPresenterView(sourcesPresenter: SourcesPresenter) {
        // Picking a result passes the section to the sources presenter and then leaves the search
        // page, the same as the back listener set below.
        val pv = SearchView2(this, null, true) {
            sourcesPresenter.chooseSection(it)
            returnToPreviousMode()
        }.getRootView()
        presenterView = pv

        // This becomes flipper child 2, matching `ContributorsMode.pageIndex`.
        viewFlipper.addView(pv)
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out))
        updateCreateButtonColor(true)
        // `lastMode` captures the current mode, normally `SourcesMode`, so `returnToPreviousMode`
        // can restore it.
        mode = PageMode.ContributorsMode(mode) {
            returnToPreviousMode()
            true
        }
    }

    private fun returnToPreviousMode() {
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out))

        // The search view is removed before the mode changes, so child index 1 is again the
        // sources page.
        val pv = this.presenterView
        if (pv != null) {
            viewFlipper.removeView(pv)
        }
        presenterView = null

        // Page-0 modes have no `lastMode`, so the mode stays unchanged for them.
        mode.lastMode?.let { mode = it }
        updateCreateButtonColor(!sourceIds.isEmpty())
    }

    /**
     * `key` is the integer stored in the `magazine_type` extra and compared in `onCreate`.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2)
    }

    /**
     * `pageIndex` is the flipper child to show, `lastMode` is the page to return to, and
     * `onBackPressedListener` is registered by the `mode` setter while the page is current. Only
     * the sources and search pages carry a previous mode and a listener.
     */
    sealed class PageMode(
        val pageIndex: Int,
        val lastMode: PageMode?,
        val onBackPressedListener: FlipboardActivity.BackPressedListener?
    ) {
        class PrivateMode : PageMode(0, null, null)

        class GroupMode : PageMode(0, null, null)

        class MagazineMode : PageMode(0, null, null)

        class SourcesMode(lastMode: PageMode, onBackPressedListener: FlipboardActivity.BackPressedListener) :
            PageMode(1, lastMode, onBackPressedListener)

        class ContributorsMode(lastMode: PageMode, onBackPressedListener: FlipboardActivity.BackPressedListener) :
            PageMode(2, lastMode, onBackPressedListener)
    }

    companion object MagazineLauncher {
        fun launch(
            activity: FlipboardActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            visibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            listener: FlipboardActivity.ActivityResultListener? = null
        ) {
            // Extra keys must match the ones read in `onCreate`. Null `rootTopicId`, `title` and
            // `sectionId` are still written and read back as null.
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra("magazine_type", type.key)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("rootTopicId", rootTopicId)
            intent.putExtra("title", title)
            intent.putExtra("extra_section_id", sectionId)
            if (prefillTitle != null) {
                intent.putExtra("extra_prefill_title", prefillTitle)
            }
            // A null visibility omits the extra, so a group magazine falls back to a checked
            // privacy toggle.
            if (visibility != null) {
                intent.putExtra("extra_prefill_magazine_visibility", visibility.key)
            }
            activity.startActivityWithCallback(intent, requestCode, listener)
            // The system transition is suppressed because the activity slides its own sheet in via
            // `animateIn`.
            activity.overridePendingTransition(0, 0)
        }
    }
}
