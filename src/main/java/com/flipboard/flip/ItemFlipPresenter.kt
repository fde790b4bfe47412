/*
 * Runs a multi-step compose flow that flips an item into a magazine. A companion factory reads the
 * launching intent, decides whether it carries an image, a link or a reflip, and seeds the flip,
 * magazine picker and mentions view models before anything renders. renderContent picks the
 * magazine, content or URL screen from the flip view model's current step, and the screen
 * callbacks push user choices back into those view models. Result launchers for the camera, the
 * gallery and an external magazine picker are registered when the presenter is built, and their
 * results lead to image upload or submission. Every submission ends in onComplete, which either
 * reports an error or toasts and finishes the activity.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.mentions.MentionsViewModel
import dialogs.flDialog
import app.util.IntentExtras
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import gallenex.ui.GalleNexPresenter
import mentions.Mention
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import messages.AppLogger
import selecturl.SelectUrlContentScreen
import flipboard.toolbox.usage.UsageEvent
import ads.findFirstUrl
import flipboard.service.FlipboardManager

/**
 * Holds no step state of its own. Every screen decision reads the three view models, which are
 * scoped to the activity, so a given activity always hands out the same instances.
 */
class ItemFlipPresenter(private val activity: FlipboardActivity) : Presenter {

    /**
     * Resolved lazily from the activity. This lets createFromIntent set fields right after
     * construction, and the composables later read those same instances.
     */
    private val createFlipViewModel by activity.viewModels<CreateFlipViewModel>()
    private val mentionsViewModel by activity.viewModels<MentionsViewModel>()
    private val magazinePickerViewModel by activity.viewModels<MagazinePickerViewModel>()

    /**
     * Registered during construction, as the Activity Result API requires before the activity is
     * started. Building the presenter later in the lifecycle would make these registrations throw.
     */
    private val cameraLauncher = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { isSuccess ->
        if (isSuccess) {
            // TakePicture reports only a success flag, so the file location comes from
            // selectedImageUri, which startCameraAction stores before launch. It is cleared after
            // attaching so a later callback finds nothing to reattach.
            createFlipViewModel.selectedImageUri?.let {
                // Passing true marks a camera capture; attachImageFromUri forwards the flag to the
                // upload as withDelay.
                attachImageFromUri(it, true)
                createFlipViewModel.selectedImageUri = null
            }
        } else {
            // clear out state here atleast
            createFlipViewModel.clearStatus()
        }
    }

    /**
     * GetContent delivers null when the user leaves the picker without choosing, and then nothing
     * changes.
     */
    private val galleryLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            attachImageFromUri(it)
        }
    }

    /**
     * The picker returns the chosen magazine's id as the "magazine_id" extra of its result intent,
     * or no data on cancel.
     */
    private val magazinePickerLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onMagazinePickerResult(it)
    }

    @Composable
    override fun renderContent() {
        val keyboardController = LocalSoftwareKeyboardController.current
        // stateFlow holds the current ComposeStep; each emission recomposes this function and
        // selects the screens below.
        val state by createFlipViewModel.stateFlow.collectAsState()
        val submitting by createFlipViewModel.isSubmitting.collectAsState()
        // remember captures both flags on first composition and keeps those values across later
        // recompositions.
        val isUrlSelectionDone = remember { createFlipViewModel.isUrlSelected }
        val isCaptionPromptShown = remember { createFlipViewModel.isCaptionPromptShown }

        // There are two layouts. Without the caption prompt, one Crossfade shows a single screen
        // per step. With it, each screen has its own AnimatedVisibility, so the content screen can
        // stay on screen across SelectContent and AddCaption while the caption sheet opens.
        if (!isCaptionPromptShown) {
            Crossfade(
                targetState = state,
                animationSpec = tween(600),
                label = "item flip content animation",
            ) { screenState ->
                when (screenState) {
                    CreateFlipViewModel.ComposeStep.SelectMagazines -> {
                        SelectMagazine(onBackPressed = {
                            handleOnBackPressed()
                        })
                    }

                    // showBottomSheet is fixed to false here because this branch never renders
                    // AddCaption.
                    CreateFlipViewModel.ComposeStep.SelectContent -> {
                        SelectFlipContent(
                            showBottomSheet = false,
                            isUrlSelectionNeeded = !isUrlSelectionDone,
                            isSubmitting = submitting,
                            onBackPressed = {
                                keyboardController?.hide()
                                handleOnBackPressed()
                            }
                        )
                    }

                    CreateFlipViewModel.ComposeStep.SelectUrl -> {
                        SelectUrlContent(onBackPressed = {
                            handleOnBackPressed()
                        })
                    }

                    // AddCaption only has a view in the caption-prompt layout, so here the
                    // Crossfade fades to an empty frame.
                    CreateFlipViewModel.ComposeStep.AddCaption -> Unit

                    else -> Unit
                }
            }
        } else {
            AnimatedVisibility(
                visible = state == CreateFlipViewModel.ComposeStep.SelectMagazines,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                SelectMagazine(onBackPressed = {
                    handleOnBackPressed()
                })
            }

            // One AnimatedVisibility covers both SelectContent and AddCaption. Moving between
            // those two steps therefore keeps the same screen and only flips showBottomSheet, with
            // no exit and re-enter.
            val isContentVisible = state == CreateFlipViewModel.ComposeStep.SelectContent ||
                state == CreateFlipViewModel.ComposeStep.AddCaption
            // The caption step slides in from the bottom; the plain content step only fades.
            val contentEnter = if (state == CreateFlipViewModel.ComposeStep.SelectContent) {
                fadeIn(tween(600))
            } else {
                slideInVertically(tween(600)) { it } + fadeIn(tween(600))
            }
            val contentExit = if (state == CreateFlipViewModel.ComposeStep.SelectContent) {
                fadeOut(tween(600))
            } else {
                slideOutVertically(tween(600)) { it } + fadeOut(tween(600))
            }
            AnimatedVisibility(
                visible = isContentVisible,
                enter = contentEnter,
                exit = contentExit
            ) {
                SelectFlipContent(
                    showBottomSheet = state == CreateFlipViewModel.ComposeStep.AddCaption,
                    isUrlSelectionNeeded = !isUrlSelectionDone,
                    isSubmitting = submitting,
                    onBackPressed = {
                        keyboardController?.hide()
                        handleOnBackPressed()
                    }
                )
            }

            AnimatedVisibility(
                visible = state == CreateFlipViewModel.ComposeStep.SelectUrl,
                enter = fadeIn(tween(600)),
                exit = fadeOut(tween(600))
            ) {
                SelectUrlContent(onBackPressed = {
                    handleOnBackPressed()
                })
            }
        }

        // Sends the system back button through the same step logic as each screen's own back
        // action, so back steps the flow before it closes the activity.
        BackHandler {
            handleOnBackPressed()
        }
    }

    /**
     * Runs on every resume, including the return from the login and magazine picker activities
     * launched by this presenter.
     */
    override val lifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            createFlipViewModel.syncCurrentUser()
        }
    }

    /**
     * A true result from goBack finishes the activity; otherwise the view model has taken the step
     * back and the flow stays open.
     */
    private fun handleOnBackPressed() {
        if (createFlipViewModel.goBack()) {
            activity.finish()
        }
    }

    /**
     * Completion callback passed to every submitContent call. An error takes precedence over a
     * name. If there is no error and no name, the activity still finishes, only without the toast.
     */
    private fun onComplete(flippedIntoName: String?, error: Throwable?) {
        if (error != null) {
            showNetworkError()
        } else {
            if (flippedIntoName != null) {
                val flipBeginMessageOrNull = activity.getString(R.string.flipped_into_format, flippedIntoName)
                AppLogger.toast(activity, message = flipBeginMessageOrNull)
            }
            activity.finish()
        }
    }

    /**
     * Forwards navFrom and the origin section's remoteId, which is null when no section was
     * supplied. The picker's result is handled in onMagazinePickerResult.
     */
    private fun launchMagazinePicker() {
        val intent = GalleNexPresenter.createIntent(activity, false, createFlipViewModel.navFrom, createFlipViewModel.section?.remoteId)
        magazinePickerLauncher.launch(intent)
    }

    @SuppressLint("MissingPermission")
    private fun showNetworkError() {
        // The message depends on connectivity. A connected active network shows the generic error,
        // and anything else shows the offline text. A null activeNetworkInfo compares unequal to
        // true, so it counts as offline.
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val message = if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            R.string.flip_error_generic
        } else {
            R.string.flip_error_offline
        }
        AppLogger.showMessage(activity, message)
    }

    /**
     * Shared by both layouts in renderContent.
     */
    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        val magazines by magazinePickerViewModel.magazineFlow.collectAsState()
        val mentionsState = mentionsViewModel.mentionsState.value
        SelectMagazinesScreen(
            magazinePickerViewModel.sortType,
            magazines,
            createFlipViewModel.currentUserName(),
            createFlipViewModel.getAvatarUrl("flipboard"),
            mentionsState,
            magazinePickerViewModel::updateSearch,
            magazinePickerViewModel::changeSortType,
            { selectedMagazine ->
                if (createFlipViewModel.isMagazineEligible(selectedMagazine)) {
                    // An eligible magazine is submitted at once with the current mentions state.
                    // Any other magazine goes to onMagazineChosen, and nothing is submitted from
                    // this tap.
                    createFlipViewModel.submitContent(selectedMagazine, mentionsViewModel.mentionsState.value, ::onComplete)
                } else {
                    createFlipViewModel.onMagazineChosen(selectedMagazine)
                }
            },
            {
                // Anonymous users must sign in first. The external picker opens only if the login
                // flow reports completion, so a cancelled login leaves the user on this screen.
                if (FlipboardManager.instance.currentUser.isAnonymous()) {
                    AccountLoginActivity.Launcher.startWithAction(
                        activity = activity,
                        fromUsageNav = createFlipViewModel.navFrom,
                        topicNavTarget = null,
                        onComplete = {
                            if (it.isSignUpOrLoginCompleted) {
                                launchMagazinePicker()
                            }
                        }
                    )
                } else {
                    launchMagazinePicker()
                }
            },
            {
                // This callback moves the flow to the caption step instead of submitting.
                createFlipViewModel.showCaptionStep()
            },
            { mentionsViewModel.clear() },
            onBackPressed
        )
        // Runs on every composition of the picker; the dialog itself is visible only while
        // isEmailPromptShown is true.
        showResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        // A chosen website goes to setUrlAndContinue, and dismissing behaves like back.
        SelectUrlContentScreen(
            onWebsiteSelected = createFlipViewModel::setUrlAndContinue,
            onDismissClick = onBackPressed
        )
    }

    @Composable
    fun SelectFlipContent(
        showBottomSheet: Boolean,
        isUrlSelectionNeeded: Boolean,
        isSubmitting: Boolean,
        onBackPressed: () -> Unit
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // submitStateFlow carries the item being composed. The mention suggestions start as an
        // empty list until the mentions view model emits.
        val screen: FlipContentItem by createFlipViewModel.submitStateFlow.collectAsState()
        val users: List<Mention> by mentionsViewModel.suggestions.collectAsState(initial = emptyList())
        val mentionsState = mentionsViewModel.mentionsState.value

        CreateFlipContentScreen(
            screen,
            createFlipViewModel.targetServiceId,
            showBottomSheet,
            isSubmitting,
            createFlipViewModel.hasCamera(activity),
            mentionsViewModel.isFlipboardService,
            createFlipViewModel.currentUserName(),
            createFlipViewModel.getAvatarUrl("flipboard"),
            users,
            isUrlSelectionNeeded,
            createFlipViewModel.canSubmit(mentionsState),
            {
                // Placeholder choice: the image caption text while the bottom sheet is open, then
                // a post-on-service prompt that names targetServiceId when it differs from the
                // default id, and otherwise null.
                if (showBottomSheet) {
                    activity.getString(R.string.flip_compose_caption_placeholder_with_image_text)
                } else if (createFlipViewModel.targetServiceId != "flipboard") {
                    activity.getString(R.string.social_action_post_on_service_format, createFlipViewModel.targetServiceId)
                } else {
                    null
                }
            },
            mentionsViewModel.textFieldValueState.value,
            mentionsState,
            { textFieldValue ->
                mentionsViewModel.onMentionInputTextUpdated(textFieldValue)
                // The value is returned unchanged after being handed to the mentions view model.
                textFieldValue
            },
            { mention ->
                mentionsViewModel.insertMention(mention)
            },
            {
                // No @ is added while a mention search is already running.
                if (!mentionsState.isSearching()) {
                    mentionsViewModel.appendAtSymbol()
                }
            },
            ::startGalleryAction,
            ::startCameraAction,
            createFlipViewModel::showUrlStep,
            onBackPressed,
            createFlipViewModel::clearStatus,
            {
                // What the primary action does depends on the sheet. Without it, content is
                // submitted to the magazine held by the picker view model. With the caption sheet,
                // the keyboard hides and the flow returns to magazine selection, where picking a
                // magazine submits.
                if (!showBottomSheet) {
                    createFlipViewModel.submitContent(magazinePickerViewModel.selectedMagazine, mentionsState, ::onComplete)
                } else {
                    keyboardController?.hide()
                    createFlipViewModel.showMagazineStep()
                    // A caption that is empty or only whitespace is cleared from the mentions view
                    // model before magazine selection.
                    if (mentionsState.text.isBlank()) {
                        mentionsViewModel.clear()
                    }
                }
            }
        )
    }

    @Composable
    private fun showResendEmailDialog() {
        // Both buttons hide the dialog by resetting isEmailPromptShown; only confirm also asks the
        // view model to resend the verification email.
        AnimatedVisibility(
            visible = createFlipViewModel.isEmailPromptShown
        ) {
            flDialog(
                onDismissRequest = { createFlipViewModel.isEmailPromptShown = false },
                confirmText = stringResource(R.string.verify_email_resend_email_button),
                onConfirmClick = {
                    createFlipViewModel.isEmailPromptShown = false
                    createFlipViewModel.resendEmailVerification()
                },
                dismissText = stringResource(R.string.cancel_button),
                content = {
                    Text(stringResource(R.string.confirm_email_follow_up_completion_alert_message, createFlipViewModel.getEmailCurrentUser()))
                },
            )
        }
    }

    /**
     * The callback runs only on failure, which is reported as a network error.
     */
    private fun attachImageFromUri(uri: Uri, shouldDeleteTmpFile: Boolean = false) {
        // The temp-file flag becomes withDelay. Camera captures set it, while gallery picks and
        // shared URIs from createFromIntent leave it false.
        createFlipViewModel.startImageUpload(activity, uri, withDelay = shouldDeleteTmpFile) {
            showNetworkError()
        }
    }

    private fun onMagazinePickerResult(result: ActivityResult) {
        // Refresh runs on every return, including a cancel. A missing "magazine_id" extra, or an
        // id that findMagazine cannot resolve, ends here without submitting.
        magazinePickerViewModel.refresh()
        val magazineId = result.data?.getStringExtra("magazine_id")
        if (magazineId != null) {
            val magazine = magazinePickerViewModel.findMagazine(magazineId)
            if (magazine != null) {
                createFlipViewModel.submitContent(magazine, mentionsViewModel.mentionsState.value, ::onComplete)
            }
        }
    }

    private fun startCameraAction() {
        // When createImageUri returns null, the camera is not launched at all. Otherwise the URI
        // is stored before launch because the result callback carries only a success flag.
        val imageUri = createFlipViewModel.createImageUri(activity)
        if (imageUri != null) {
            createFlipViewModel.selectedImageUri = imageUri
            cameraLauncher.launch(imageUri)
        }
    }

    private fun startGalleryAction() {
        // Restricts the system picker to image MIME types.
        galleryLauncher.launch("image/*")
    }

    companion object {
        /**
         * Returns null after a toast when the intent carries nothing to flip. Otherwise it returns
         * a presenter with all three view models seeded. It must run while the activity can still
         * register result launchers, since the constructor registers three of them.
         */
        fun createFromIntent(
            activity: FlipboardActivity,
            intent: Intent
        ): ItemFlipPresenter? {
            val isNewComposeItem = intent.getBooleanExtra("isNewComposeItem", false)
            // A reshare is detected only by the presence of the referenceLink extra, even an empty
            // one.
            val isResharing = intent.getStringExtra("referenceLink") != null
            // An image or file shared from another app arrives as EXTRA_STREAM.
            val streamUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            val attachedImageUrl: String? = streamUri?.toString()
            var url: String? = null
            var postDeepLinkUrl: String? = null

            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (text != null) {
                // Only the first URL found in the trimmed text is used. If it does not parse as an
                // http or https URL, url stays null.
                val firstUrl = text.trim().findFirstUrl()
                val extractedUrl = firstUrl?.toHttpUrlOrNull()
                // Share links carry the original article URL in their "url" query parameter.
                if (extractedUrl != null && extractedUrl.host == "share.example" &&
                    extractedUrl.encodedPath.startsWith(activity.getString(R.string.share_link_path_prefix))
                ) {
                    // queryParameter returns null when the link has no url parameter, so url can
                    // still be null here. postDeepLinkUrl keeps the whole share link and later
                    // becomes sourceLabel.
                    url = extractedUrl.queryParameter("url")
                    postDeepLinkUrl = extractedUrl.toString()
                } else {
                    url = extractedUrl?.toString()
                }
            }

            // Toss unrecognized intent.
            if (!isNewComposeItem && !isResharing && attachedImageUrl == null && url == null) {
                // Example: a plain text share with no URL, no stream and neither extra fails all
                // four checks and is rejected here.
                AppLogger.toastRes(activity, R.string.flip_error_generic)
                return null
            }

            // Precedence: an image stream with an image MIME type comes first, then a URL from the
            // text, then the reflip extras. A stream with another type, such as text/plain, falls
            // through to the URL or reflip branch.
            val itemType: String?
            val sourceUrlOrThumbnail: String?
            if (attachedImageUrl != null && intent.type?.startsWith("image") == true) {
                // The stream URI is not a network URL, so it later takes the local-URI path and is
                // uploaded only if isSharedContentUri accepts it.
                itemType = "image"
                sourceUrlOrThumbnail = attachedImageUrl
            } else if (url != null) {
                itemType = "post"
                sourceUrlOrThumbnail = url
            } else {
                itemType = intent.getStringExtra("itemType")
                sourceUrlOrThumbnail = intent.getStringExtra("referenceLink")
            }

            // With no nav-from extra, the launch counts as coming from another app: an enter event
            // is logged and navFrom falls back to "other_app".
            val navFrom = IntentExtras.getNavFromExtra(intent)
            if (navFrom == null) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.nav_from, "other_app").submit()
            }

            // Created only after validation passes, then configured field by field before the host
            // renders it.
            val presenter = ItemFlipPresenter(activity)
            val section = IntentExtras.getSectionExtra(intent)
            presenter.createFlipViewModel.section = section
            presenter.createFlipViewModel.feedItem = IntentExtras.getItemExtra(intent)
            presenter.createFlipViewModel.navFrom = navFrom ?: "other_app"
            // includeComments mirrors the isPromotedItem extra, which is false when absent.
            presenter.createFlipViewModel.includeComments = intent.getBooleanExtra("isPromotedItem", false)
            // A share link's full URL takes precedence over referUrl as the source label.
            presenter.createFlipViewModel.sourceLabel = postDeepLinkUrl ?: intent.getStringExtra("referUrl")

            if (sourceUrlOrThumbnail != null) {
                presenter.createFlipViewModel.isUrlSelected = true
                // Anything that is not http(s) is treated as a local URI. Only content URIs that
                // pass isSharedContentUri are attached, but isUrlSelected is already true at
                // this point.
                if (!URLUtil.isNetworkUrl(sourceUrlOrThumbnail)) {
                    val localUri = Uri.parse(sourceUrlOrThumbnail)
                    if (isSharedContentUri(activity, localUri)) {
                        presenter.attachImageFromUri(localUri)
                    }
                } else {
                    // Network URLs are treated as articles. The thumbnail, title, attribution,
                    // text and service extras come from reflipIntent and are null for plain text
                    // shares. dateCreated falls back to Long.MIN_VALUE when absent.
                    val articleUrl = sourceUrlOrThumbnail
                    val articleImageUrl = intent.getStringExtra("itemThumbnail")
                    val articleTitle = intent.getStringExtra("itemTitle")
                    val avatarUrl = intent.getStringExtra("flipAttributionAvatar")
                    val name = intent.getStringExtra("flipAttributionName")
                    val attributionName = intent.getStringExtra("itemAttributionName")
                    val itemText = intent.getStringExtra("itemText")
                    val itemSocialId = intent.getStringExtra("itemSocialId")
                    val itemService = intent.getStringExtra("itemService")
                    val dateCreatedMillis = intent.getLongExtra("dateCreated", Long.MIN_VALUE)

                    presenter.createFlipViewModel.selectArticle(articleUrl, articleImageUrl, articleTitle, avatarUrl, name, attributionName, itemType, itemText, itemSocialId, itemService, dateCreatedMillis)
                }
            }

            // Hands the picker the origin section's remoteId as the excluded id, together with
            // allowFlipIntoOriginSection, which defaults to true when the extra is absent.
            presenter.magazinePickerViewModel.configure(
                startRemoteId = intent.getStringExtra("selectedMagazineId"),
                excludedRemoteId = section?.remoteId,
                includeExcluded = intent.getBooleanExtra("allowFlipIntoOriginSection", true)
            )

            // Falls back to the same default id that getAvatarUrl and the placeholder check use.
            // This one id also drives mentions setup and the content screen.
            val targetServiceId = intent.getStringExtra("targetServiceId") ?: "flipboard"
            presenter.createFlipViewModel.targetServiceId = targetServiceId
            val skipMagazineSelection = intent.getBooleanExtra("skipMagazineSelection", false)
            // Starts the flow at the content step; newFlipIntent always sets this flag.
            if (skipMagazineSelection) {
                presenter.createFlipViewModel.skipToContent()
            }
            presenter.mentionsViewModel.setMentions(targetServiceId)
            return presenter
        }

        /**
         * True only for content URIs whose authority does not resolve to a provider in this app's
         * own package, and an authority with no provider counts as shared. Example: a file URI
         * returns false at the scheme check, and a content URI served by this app returns false at
         * the last line.
         */
        private fun isSharedContentUri(context: Context, uri: Uri): Boolean {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
            val authority = uri.authority ?: return false
            val provider = context.packageManager.resolveContentProvider(authority, 0)
            return provider == null || provider.packageName != context.packageName
        }

        /**
         * Starts a new post from a section. isNewComposeItem lets createFromIntent accept the
         * intent without any content, and the flow skips to the content step aimed at the
         * section's service and magazine.
         */
        fun newFlipIntent(context: Context, fromSection: Section, navFrom: String): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                IntentExtras.putSectionExtra(this, fromSection)
                IntentExtras.putNavFromExtra(this, navFrom)

                putExtra("isNewComposeItem", true)
                putExtra("skipMagazineSelection", true)
                putExtra("targetServiceId", fromSection.service)
                putExtra("selectedMagazineId", fromSection.remoteId)
            }
        }

        /**
         * Packs every extra that createFromIntent reads on the reflip path. A non-null
         * referenceLink marks the intent as a reshare and becomes the item's source when neither a
         * stream nor a URL is present.
         */
        fun reflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isPromotedItem: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            skipMagazineSelection: Boolean,
            itemThumbnail: String?,
            itemTitle: String?,
            flipAttributionAvatar: String?,
            flipAttributionName: String?,
            itemAttributionName: String?,
            itemType: String?,
            itemText: String?,
            itemSocialId: String?,
            service: String?,
            dateCreated: Long,
            navFrom: String,
        ): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                IntentExtras.putSectionExtra(this, fromSection)
                IntentExtras.putItemExtra(this, reflipItem)
                IntentExtras.putNavFromExtra(this, navFrom)
                // Flipping back into the origin section is allowed unless the section's service is
                // the default id. A null section yields true.
                putExtra("allowFlipIntoOriginSection", fromSection?.service != "flipboard")
                putExtra("skipMagazineSelection", skipMagazineSelection)
                putExtra("isPromotedItem", isPromotedItem)
                putExtra("targetServiceId", targetServiceId)
                putExtra("referenceLink", referenceLink)

                // reflipItem metadata
                putExtra("itemThumbnail", itemThumbnail)
                putExtra("itemTitle", itemTitle)
                putExtra("flipAttributionAvatar", flipAttributionAvatar)
                putExtra("flipAttributionName", flipAttributionName)
                putExtra("itemAttributionName", itemAttributionName)
                putExtra("itemType", itemType)
                putExtra("itemText", itemText)
                putExtra("itemSocialId", itemSocialId)
                putExtra("itemService", service)
                // Stored as a long extra; createFromIntent reads it back with Long.MIN_VALUE as
                // the default when absent.
                putExtra("dateCreated", dateCreated)
            }
        }

        /**
         * Sends a URL through the same text-share path used by other apps: createFromIntent
         * extracts it from EXTRA_TEXT, and referUrl becomes sourceLabel unless the text is a share
         * link.
         */
        fun shareTextIntent(
            context: Context,
            url: String,
            fromSection: Section?,
            navFrom: String,
            referUrl: String?
        ): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra("referUrl", referUrl)

                IntentExtras.putSectionExtra(this, fromSection)
                IntentExtras.putNavFromExtra(this, navFrom)
            }
        }
    }
}
