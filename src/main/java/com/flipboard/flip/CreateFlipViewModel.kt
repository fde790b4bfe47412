/*
 * Runs a multi-step flip compose flow. The current screen lives in stateFlow, and the chosen
 * content lives in submitStateFlow: a website fetched and decoded from flapService, an existing
 * article or status, or an uploaded image. Images go through resizeImage, then reserveUrl, then
 * uploadImage before UploadedImage is emitted. submitContent takes a snapshot of submitStateFlow,
 * shares it with comments and mentions, records usage on the main thread, then calls back.
 * isSubmitting gates goBack and feeds canSubmit, and targetServiceId must be assigned before
 * composeUrl is read or a submit runs without a magazine service.
 */
package com.flipboard.flip

import android.graphics.drawable.DrawableWrapper
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.boards.MagazineEventFactory
import coil.ComponentRegistry
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Scale
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.FlapService
import com.flipboard.networking.flap.data.FlipResult
import com.flipboard.networking.flap.data.FlipusResult
import flipboard.core.R
import flipboard.io.FetchTimeCache
import flipboard.model.FeedItem
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ui.util.ChartPalette
import app.ui.util.DateTimeParser
import mentionmodel.MentionTextState
import flipboard.service.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import app.util2.createTempImageFile
import app.util2.nullIfBlank
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import com.flipboard.util.Log
import selecturl.ComposeUrlProvider
import app.config.appJson
import com.slack.eithernet.ApiResult
import mappers.toApiResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * userRepository and userInfoProvider share the UserSession type: the first is used only to sync
 * user state, the second only for its uid during a share.
 */
class CreateFlipViewModel(
    private val flapService: FlapService,
    private val flipComposeProvider: ComposeUrlProvider,
    val currentUserName: () -> String,
    val getAvatarUrl: (String) -> String,
    val userRepository: UserSession,
    val getEmailCurrentUser: () -> String,
    val isCurrentUserEmailVerified: () -> Boolean,
    private val userInfoProvider: UserSession,
    private val crashLogger: Log,
) : ViewModel() {

    /**
     * This is recomputed on every read, so reading it before targetServiceId is assigned throws
     * the lateinit access exception.
     */
    val composeUrl: String get() = flipComposeProvider.compose(targetServiceId)

    /**
     * Used as the share's service when the magazine is null or has no service of its own.
     */
    lateinit var targetServiceId: String
    /**
     * feedItem, section, includeComments, sourceLabel and navFrom feed only the usage events in
     * shareToMagazine; section's title also labels existing items in selectArticle.
     */
    var feedItem: FeedItem? = null
    var section: Section? = null
    var includeComments: Boolean = false
    var sourceLabel: String? = null
    var navFrom: String = "unknown"
    /**
     * Holds the visible compose step, starting on magazine selection; goBack and the show and skip
     * methods are the only writers here.
     */
    val stateFlow = MutableStateFlow(ComposeStep.SelectMagazines)
    /**
     * Set true synchronously when submitContent starts and set false at the end of its IO
     * coroutine; while true, goBack refuses to move.
     */
    val isSubmitting = MutableStateFlow(false)
    /**
     * Starts Idle; each content path emits into it, and submitContent reads its value once when a
     * submit begins.
     */
    val submitStateFlow = MutableStateFlow<FlipContentItem>(FlipContentItem.Idle)
    fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    fun isMagazineEligible(magazine: Magazine): Boolean = canShareTo(magazine)

    /**
     * A magazine is blocked only when it requires a verified email and the current user is not
     * verified.
     */
    private fun canShareTo(magazine: Magazine): Boolean =
        !magazine.requiresVerifiedEmail || isCurrentUserEmailVerified()

    /**
     * Once skipToContent sets this, back from the content step exits the flow instead of returning
     * to magazine selection.
     */
    var isUrlSelected: Boolean by mutableStateOf(false)
    var isCaptionPromptShown: Boolean by mutableStateOf(false)
    var isEmailPromptShown: Boolean by mutableStateOf(false)

    /**
     * Equivalent to: not submitting with Custom content, or non-blank text while the state is
     * neither Pending nor Uploading. For example, blank text with Idle gives false, while
     * non-blank text with Loading gives true even during a submit.
     */
    fun canSubmit(mentionsString: MentionTextState): Boolean {
        val mentionsStringText = mentionsString.text
        return !(
            (isSubmitting.value || submitStateFlow.value !is FlipContentItem.Custom) &&
                (
                    mentionsStringText.isBlank() ||
                        submitStateFlow.value is FlipContentItem.Pending ||
                        submitStateFlow.value is FlipContentItem.Uploading
                    )
            )
    }

    /**
     * Clears both the picked image and the selected content, on the IO dispatcher.
     */
    fun clearStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            selectedImageUri = null
            submitStateFlow.emit(FlipContentItem.Idle)
        }
    }

    /**
     * Emits Loading first, so the UI shows progress before the network call returns.
     */
    fun websiteSelected(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            submitStateFlow.emit(FlipContentItem.Loading)
            val result = flapService.getUrlData(url)
            val selected =
                when (result) {
                    is ApiResult.Success -> {
                        selectWebsite(result.value)
                    }

                    is ApiResult.Failure -> {
                        false
                    }
                }

            // Both a failed request and an unusable payload end here. The label is the URL's
            // registrable domain, for example news.example.co.uk gives example.co.uk, or the
            // literal URL when it does not parse or has no such domain.
            if (!selected) {
                submitStateFlow.emit(
                    FlipContentItem.WebsiteError(
                        url.toHttpUrlOrNull()?.topPrivateDomain() ?: "URL",
                    ),
                )
            }
        }
    }

    /**
     * Returns false at the first missing or failed piece and emits only when a usable item is
     * built. The metadata id is the key into the flip map that holds the item's JSON.
     */
    private suspend fun selectWebsite(result: FlipusResult): Boolean {
        val metadata = result.flus ?: return false
        val dataKey = metadata.id ?: return false
        if (!metadata.success) {
            return false
        }

        val data = result.flip ?: return false

        if (!data.containsKey(dataKey)) return false
        val itemContent = data[dataKey] ?: return false
        val item =
            try {
                // A payload that fails to decode is logged and handled like a missing item.
                appJson.decodeFromJsonElement(FlipResult.serializer(), itemContent)
            } catch (err: SerializationException) {
                crashLogger.error("Could not read the flip item %s: %s", itemContent, err)
                null
            }

        val itemRemoteId = item?.remoteId
        // The remote id is the one required field; every other field may end up null.
        if (item == null || itemRemoteId.isNullOrBlank()) return false

        val itemTitle = item.title?.nullIfBlank()
        val itemSubtitle = item.subtitle?.nullIfBlank()
        val itemImageUrl = item.imageUrl?.nullIfBlank()
        val itemDomain = item.domain?.nullIfBlank()
        val itemFeed = item.feed?.nullIfBlank()
        val itemPublishTime = DateTimeParser.parseToEpochMillis(item.date?.value)

        // Only the first entry of the images list is used, kept apart from the item's own imageUrl
        // field.
        val itemImage = item.images?.firstOrNull()?.image?.url

        submitStateFlow.emit(
            FlipContentItem.SelectedWebsite(
                itemRemoteId,
                itemFeed,
                itemTitle,
                itemSubtitle,
                itemImage,
                itemImageUrl,
                itemDomain,
                itemPublishTime,
            ),
        )
        return true
    }

    /**
     * The step changes at once while the fetch runs in the background, so the content step first
     * sees Loading.
     */
    fun setUrlAndContinue(url: String) {
        websiteSelected(url)
        stateFlow.value = ComposeStep.SelectContent
    }

    /**
     * A true result tells the caller to leave the flow; false means the step was changed here or
     * the move was refused because a submit is in progress.
     */
    fun goBack(): Boolean {
        if (isSubmitting.value) return false

        val step =
            when (stateFlow.value) {
                ComposeStep.SelectMagazines -> return true
                ComposeStep.SelectContent ->
                    if (isUrlSelected) {
                        return true
                    } else {
                        ComposeStep.SelectMagazines
                    }

                ComposeStep.SelectUrl -> ComposeStep.SelectContent
                // The caption step returns straight to magazine selection, not to the content
                // step.
                ComposeStep.AddCaption -> ComposeStep.SelectMagazines
            }
        stateFlow.value = step
        return false
    }

    /**
     * Only raises the email prompt; nothing in this method clears it.
     */
    fun onMagazineChosen(magazine: Magazine) {
        if (!canShareTo(magazine)) {
            isEmailPromptShown = true
        }
    }

    fun resendEmailVerification() {
        viewModelScope.launch {
            flapService.resendEmailVerification()
        }
    }

    /**
     * Skips the sync when the user is already verified.
     */
    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) {
                userRepository.syncUserState()
            }
        }
    }

    /**
     * The content state is read before the coroutine starts, so a later change to submitStateFlow
     * does not affect this share.
     */
    fun submitContent(
        magazine: Magazine?,
        inputMentionsString: MentionTextState,
        onComplete: (String?, Throwable?) -> Unit,
    ) {
        isSubmitting.value = true
        val state = submitStateFlow.value
        viewModelScope.launch(Dispatchers.IO) {
            val mentionsLinks = inputMentionsString.mentionLinks
            // Each mention link is encoded as its own JSON string rather than as one array.
            val mentions = mentionsLinks.map { appJson.encodeToString(MentionLink.serializer(), it) }
            val mentionsString = inputMentionsString.text
            // Only Article states supply a source URL and only Custom states supply text; for
            // every other state, empty strings are sent.
            val sourceUrl = (state as? FlipContentItem.Article)?.url
            val content = (state as? FlipContentItem.Custom)?.text ?: ""

            val serviceId = magazine?.service ?: targetServiceId
            val shareResult =
                flapService.shareWithComments(
                    mentionsString,
                    sourceUrl.orEmpty(),
                    magazine?.target.orEmpty(),
                    content,
                    serviceId,
                    userInfoProvider.uid,
                    magazine?.authorId.orEmpty(),
                    mentions,
                )

            // The body is kept only when its success flag is set; error is non-null only when the
            // mapped result is an api.ApiResult.Error, and it is wrapped in an IOException that
            // carries that message.
            val flipResult = shareResult.toApiResult { it.takeIf { it.success } }

            val error = (flipResult as? api.ApiResult.Error)?.let { IOException(it.message) }
            // Usage recording and the callback run on the main thread. Without a magazine, no
            // usage is recorded, but onComplete still runs with a null title.
            launch(Dispatchers.Main) {
                if (magazine != null) {
                    shareToMagazine(
                        magazine = magazine,
                        hasComment = mentionsString.isNotEmpty(),
                        mentionsCount = mentionsLinks.size,
                    )
                }
                onComplete(magazine?.title, error)
            }
            // This runs after the main-thread block is queued, not after it finishes, so
            // isSubmitting can already be false when onComplete runs.
            isSubmitting.value = false
        }
    }

    /**
     * Records the magazine's fetch time, bumps the local flip count and refreshes the magazine's
     * section when the user has it. It then submits a detailed flip event when a feedItem is set,
     * or a generic flip usage event with privacy type and magazine count otherwise.
     */
    private fun shareToMagazine(
        magazine: Magazine,
        hasComment: Boolean,
        mentionsCount: Int,
    ) {
        FetchTimeCache.recordFetchTime(magazine.target)
        FlipboardManager.instance.currentUser.updateLocalFlipCount(true)
        FlipboardManager.instance.currentUser
            .findSection(
                magazine.remoteId
            )?.let { flipboardSection ->
                FeedRefresher.refresh(flipboardSection, false, false)
            }

        val item = feedItem
        if (item != null) {
            MagazineEventFactory
                .buildFlipEvent(
                    magazine,
                    includeComments,
                    sourceLabel,
                    section,
                    item,
                    navFrom,
                    hasComment,
                    mentionsCount,
                ).submit(true)
        } else {
            UsageEvent
                .create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                .set(
                    UsageEvent.CommonEventData.type,
                    if (magazine.isPrivate) {
                        UsageEvent.EventDataType.private_mag
                    } else {
                        UsageEvent.EventDataType.public_mag
                    },
                ).set(
                    UsageEvent.CommonEventData.number_items,
                    FlipboardManager.instance.currentUser
                        .getMagazines()
                        .size,
                ).set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit(true)
        }
    }

    fun showCaptionStep() {
        stateFlow.value = ComposeStep.AddCaption
    }

    fun showMagazineStep() {
        stateFlow.value = ComposeStep.SelectMagazines
    }

    fun showUrlStep() {
        stateFlow.value = ComposeStep.SelectUrl
    }

    /**
     * Also marks the URL step as chosen, so goBack from content exits instead of showing
     * magazines.
     */
    fun skipToContent() {
        isUrlSelected = true
        stateFlow.value = ComposeStep.SelectContent
    }

    /**
     * Reset to null by clearStatus.
     */
    var selectedImageUri: Uri? = null

    /**
     * Returns a content URI for a fresh camera target, or null when there is no external pictures
     * directory or the file cannot be created.
     */
    fun createImageUri(context: Context): Uri? {
        var result: Uri? = null

        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { externalFilesDir ->
            val filePrefix = "temp_image_"

            // Deletes earlier capture files with the same prefix first, so repeated captures leave
            // at most one pending file.
            externalFilesDir
                .listFiles { _, name -> name.startsWith(filePrefix) }
                ?.forEach { file -> file.delete() }

            val timeStamp =
                SimpleDateFormat(
                    "yyyyMMdd_HHmmssSSS",
                    Locale.US,
                ).format(Date())

            val createdFile: File? =
                try {
                    // The name is the prefix, a millisecond timestamp and an underscore;
                    // createTempFile then adds its own unique digits before .jpg.
                    File.createTempFile(
                        "${filePrefix}${timeStamp}_",
                        ".jpg",
                        externalFilesDir,
                    )
                } catch (ex: IOException) {
                    null
                }

            createdFile?.let { file ->
                file.deleteOnExit()
                result =
                    FileProvider.getUriForFile(
                        context,
                        context.resources.getString(R.string.share_file_provider_authorities),
                        file,
                    )
            }
        }

        return result
    }

    /**
     * Success is signalled only through UploadedImage in submitStateFlow. onComplete is called
     * only on failure, on the main thread, followed by UploadingError.
     */
    fun startImageUpload(
        context: Context,
        imageUri: Uri,
        withDelay: Boolean,
        onComplete: (Throwable) -> Unit,
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            submitStateFlow.emit(FlipContentItem.Uploading)

            if (withDelay) {
                // The optional two-second pause happens after Uploading is emitted, so the UI
                // already shows progress.
                delay(2000)
            }

            try {
                var uploaded = false
                val resizedResult = resizeImage(context, imageUri)
                val file = resizedResult.imageFile
                val mimeType = resizedResult.mimeType
                val drawable = resizedResult.drawable
                // Any missing piece from resizing, an empty reserved URL or a null upload result
                // leaves uploaded false and ends in the No Image failure.
                if (file != null && mimeType != null && drawable != null) {
                    val remoteFileUrl = reserveUrl()
                    if (!remoteFileUrl.isNullOrEmpty()) {
                        val uploadedUrl =
                            uploadImage(
                                imageFile = file,
                                mimeType = mimeType,
                                imageWidth = drawable.intrinsicWidth,
                                imageHeight = drawable.intrinsicHeight,
                                reservedUrl = remoteFileUrl,
                            )

                        if (uploadedUrl != null) {
                            submitStateFlow.emit(
                                FlipContentItem.UploadedImage(
                                    uploadedUrl,
                                    drawable,
                                ),
                            )
                            uploaded = true
                        }
                    }
                }

                if (!uploaded) {
                    launch(Dispatchers.Main) {
                        onComplete(RuntimeException("No Image"))
                        submitStateFlow.emit(FlipContentItem.UploadingError)
                    }
                }
            } catch (e: Throwable) {
                launch(Dispatchers.Main) {
                    onComplete(e)
                    submitStateFlow.emit(FlipContentItem.UploadingError)
                }
            }
        }
    }

    /**
     * Null on a failed call or when the response's success flag is false; otherwise the reserved
     * remote location.
     */
    private suspend fun reserveUrl(): String? =
        when (val reserve = flapService.reserveUrl()) {
            is ApiResult.Failure -> null
            is ApiResult.Success ->
                if (reserve.value.success) {
                    reserve.value.result
                } else {
                    null
                }
        }

    private suspend fun uploadImage(
        imageFile: File,
        mimeType: String,
        imageWidth: Int,
        imageHeight: Int,
        reservedUrl: String,
    ): String? {
        // The file is streamed as the request body; a MIME string that does not parse gives a body
        // with no media type.
        val file = imageFile.asRequestBody(mimeType.toMediaTypeOrNull())

        val postResult =
            flapService.uploadImage(
                imageWidth,
                imageHeight,
                reservedUrl,
                file,
            )
        // Gives the uploaded URL only when the call succeeds and its success flag is set.
        return when (postResult) {
            is ApiResult.Failure -> null
            is ApiResult.Success ->
                if (postResult.value.success) {
                    postResult.value.result
                } else {
                    null
                }
        }
    }

    /**
     * Requests decoding to fit inside 1024 by 1024 while keeping the aspect ratio; for example, a
     * 4000 by 3000 photo comes back about 1024 by 768.
     */
    private fun buildImageRequest(
        context: Context,
        imageUri: Uri,
    ): ImageRequest =
        ImageRequest
            .Builder(context)
            .data(imageUri)
            .size(1024)
            .scale(Scale.FIT)
            .build()

    private suspend fun loadImage(
        context: Context,
        imageUri: Uri,
    ): ImageResult {
        // A new registry and loader are built for every call, so no loader state is shared between
        // uploads.
        val customImageComponents =
            ComponentRegistry
                .Builder()
                .apply { with(ChartPalette) { applyDefaultPolicy() } }
                .build()

        val loader = ImageLoader.Builder(context).components(customImageComponents).build()
        val request = buildImageRequest(context, imageUri)
        return loader.execute(request)
    }

    /**
     * An all-null result means failure; the caller also needs the file, MIME type and drawable all
     * non-null before uploading.
     */
    private suspend fun resizeImage(
        context: Context,
        imageUri: Uri,
    ): ResizeImageResult {
        // A cancelled load is retried once after a pause; any other failure means no image.
        val imageResult =
            try {
                loadImage(context, imageUri)
            } catch (error: CancellationException) {
                // Only one retry is made; if it throws, the exception leaves this method and
                // reaches the caller's catch.
                delay(2000)
                loadImage(context, imageUri)
            } catch (e: Throwable) {
                null
            }

        var result = ResizeImageResult()

        var drawable =
            imageResult?.drawable ?: return result

        when (drawable) {
            is BitmapDrawable -> {
                // Bitmaps are re-encoded as JPEG at quality 100, so the uploaded file matches the
                // resized bitmap and its MIME type is always image/jpeg.
                val bitmap =
                    drawable.bitmap ?: return result
                val stream = ByteArrayOutputStream()
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    stream,
                )

                val createdFile =
                    context.createTempImageFile(
                        "jpg",
                    )

                // If the temp file could not be created, the result still carries a null file,
                // which the caller treats as failure.
                createdFile?.let { file -> FileOutputStream(file).use { stream.writeTo(it) } }

                result =
                    ResizeImageResult(
                        drawable,
                        createdFile,
                        "image/jpeg",
                    )
            }

            else -> {
                // Other drawables upload the original bytes unchanged, named by the extension of
                // the resolver's content type or tmp when none is known.
                val contentType = context.contentResolver.getType(imageUri)
                // Despite its name, this holds a file extension, for example png for image/png.
                val mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                val createdFile =
                    context.createTempImageFile(
                        mimeType ?: "tmp",
                    )

                // If the stream cannot be opened, result stays empty and the upload fails.
                context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                    createdFile?.let { file -> FileOutputStream(file).use { inputStream.copyTo(it) } }

                    val resultDrawable =
                        when (drawable) {
                            is DrawableWrapper -> drawable.drawable ?: drawable

                            else -> drawable
                        }
                    result =
                        ResizeImageResult(
                            resultDrawable,
                            createdFile,
                            contentType,
                        )
                }
            }
        }

        return result
    }

    fun selectArticle(
        url: String,
        title: String?,
        subtitle: String?,
        author: String?,
        headline: String?,
        imageCaption: String?,
        contentType: String?,
        commentary: String?,
        sourceName: String?,
        service: String?,
        publishedMillis: Long,
    ) {
        // Status and image items count as statuses unless they come from twitter. For example, an
        // image from twitter with no subtitle and a non-empty URL is fetched as a website instead.
        val isStatus =
            (
                contentType == "status" || contentType == "image"
            ) &&
                service != "twitter"

        // Statuses, items with a subtitle and items without a URL are shown from the given fields;
        // anything else is looked up remotely by URL.
        if (isStatus || subtitle != null || url.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                val sectionTitle = section?.title
                if (isStatus) {
                    submitStateFlow.emit(
                        FlipContentItem.ExistingStatus(
                            url,
                            commentary,
                            contentType == "image",
                            headline,
                            imageCaption,
                            author,
                            sectionTitle,
                            sourceName,
                            publishedMillis,
                        ),
                    )
                } else {
                    submitStateFlow.emit(
                        FlipContentItem.ExistingArticle(
                            url,
                            title,
                            subtitle,
                            headline,
                            imageCaption,
                            author,
                            sectionTitle,
                            sourceName,
                            publishedMillis,
                        ),
                    )
                }
            }
        } else {
            websiteSelected(url)
        }
    }

    /**
     * goBack maps SelectUrl to SelectContent and AddCaption to SelectMagazines; back from
     * SelectMagazines exits the flow.
     */
    enum class ComposeStep {
        SelectMagazines,
        SelectContent,
        SelectUrl,
        AddCaption,
    }

    /**
     * Defaults are all null, so an unfilled instance represents a failed resize.
     */
    private data class ResizeImageResult(
        val drawable: Drawable? = null,
        val imageFile: File? = null,
        val mimeType: String? = null,
    )
}
