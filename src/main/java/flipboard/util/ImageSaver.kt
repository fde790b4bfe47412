/*
 * Saves a feed item's largest image into the shared image collection and reports the outcome to
 * the user. saveWithPermission asks for write access and then either calls saveImage or shows a
 * snackbar that opens the app's settings. saveImage logs a usage event and shows a progress dialog
 * tagged "saving_image". It then downloads the image and writes it through MediaStore. On the main
 * thread it posts an ImageSaveNotification, dismisses that dialog and shows a toast, or on error
 * dismisses it and offers a retry. The notification decodes the saved image back from its content
 * URI to show a preview.
 */
package flipboard.util

import ads.CrashReporter
import ads.canSaveImage
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import dialogs.ProgressDialogFragment
import app.util2.getColorCompat
import app.util2.PendingIntentFlags
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.AttributionTextFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import messages.AppLogger
import app.notification.BaseNotification
import okio.sink
import app.rx.LoggingDisposableObserver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

object ImageSaver {

    /**
     * Its isEnabled setting gates only the success message; failures are logged through
     * Logger.main.
     */
    val log = Logger.get("imageSave")

    // Center-crops the bitmap to a square, scaled down to at most 512px per side
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val newWidth: Int
        val newHeight: Int
        val x: Int
        val y: Int
        val matrix: Matrix?
        if (width > height) {
            newWidth = height
            newHeight = height
            x = (width-height)/2
            y = 0
        } else {
            newWidth = width
            newHeight = width
            x = 0
            y = (height-width)/2
        }
        val size = newHeight.toFloat()
        // An 800px square gets scale 512/800=0.64 and comes out 512x512; squares of 512 or less
        // keep their size.
        if (size > 512f) {
            val scale = 512f / size
            matrix = Matrix()
            matrix.setScale(scale, scale)
        } else {
            // With a null matrix createBitmap copies the region unscaled, so the filter flag only
            // matters when scaling.
            matrix = null
        }
        return Bitmap.createBitmap(bitmap, x, y, newWidth, newHeight, matrix, true)
    }

    @JvmStatic
    fun saveWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // requestPermission emits a boolean grant result, and each emission either starts the save
        // or shows the snackbar.
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext {
                if (it) {
                    saveImage(act, feedItem, section)
                } else {
                    Snackbar.make(act.contentContainer, R.string.save_image_permission_required,
                            Snackbar.LENGTH_INDEFINITE).run {
                        setAction(R.string.settings_button) {
                            // Opens this app's details page through a "package" URI so the user
                            // can grant the permission there.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", act.packageName, null)
                            act.startActivity(intent)
                        }
                        // This replaces LENGTH_INDEFINITE, so the snackbar closes after 8 seconds.
                        setDuration(8000)
                        show()
                    }
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    private fun showProgressDialog(act: FlipboardActivity) {
        // Fragment transactions after state is saved throw, so the dialog is shown only while
        // resumed; if it is skipped, the later tag lookup finds nothing and no dismiss happens.
        if (act.isResumed) {
            val dialog = ProgressDialogFragment().apply {
                setMessage(R.string.save_image_loading)
                setIndeterminate(true)
                setAllowCancel(false)
            }
            dialog.show(act.supportFragmentManager, "saving_image")
        }
    }

    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Reports a non-fatal and returns before any event, dialog or download.
        if (!feedItem.canSaveImage()) {
            CrashReporter.reportNonFatal(IllegalStateException("Trying to save invalid image"))
            return
        }
        UsageEvent
            .create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
            .apply {
                section?.let {
                    set(UsageEvent.CommonEventData.section_id, it.sectionId)
                }
                set(UsageEvent.CommonEventData.item_id, feedItem.id)
                set(UsageEvent.CommonEventData.item_type, feedItem.type)
                set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                set(UsageEvent.CommonEventData.display_style, feedItem.groupRenderHints?.type)
            }
            .submit()

        // The non-null assertion throws if there is no image URL, before the progress dialog is
        // shown.
        val sourceUrl = feedItem.availableImage?.largestAvailableUrl!!

        showProgressDialog(act)

        ImageManager.createRequestBuilder(act).withUrl(sourceUrl).getFileObservable()
            .map { responseBody ->
                val fileName = AttributionTextFormatter
                        .getTitle(feedItem, act.getString(R.string.fallback_image_name)) + "-" +
                        System.currentTimeMillis()
                // The millisecond suffix gives repeated saves of the same item distinct names.
                try {
                    val fileContent = ContentValues()
                    fileContent.put(MediaStore.MediaColumns.TITLE, fileName)
                    fileContent.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    fileContent.put(MediaStore.MediaColumns.MIME_TYPE, responseBody.contentType().toString())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The pending flag hides the new entry from other apps until the bytes are
                        // written; it is cleared once the copy succeeds.
                        fileContent.put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val resolver = FlipboardManager.instance.context.contentResolver
                    // From Q the primary external volume URI is used; older releases use the
                    // legacy external images URI.
                    val contentUri = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    } else {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }).let { resolver.insert(it, fileContent) }
                    // A null row from insert skips this block and throws NullPointerException;
                    // that is not caught below, but the finally block still closes the body.
                    contentUri?.let {
                        // use closes the output stream even if the copy fails, and a null stream
                        // becomes an IOException.
                        resolver.openOutputStream(it)?.run {
                            this.use { stream ->
                                responseBody.source().readAll(stream.sink())
                            }
                        } ?: throw IOException("Failed to open output stream to save image")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            fileContent.clear()
                            fileContent.put(MediaStore.Images.Media.IS_PENDING, 0)
                            resolver.update(it, fileContent, null, null)
                        }
                        if (log.isEnabled) {
                            Log.i(if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                                    "Image saved to $it")
                        }
                        // The content URI of the saved image is what flows on to the notification
                        // and success handlers.
                        return@map it
                    } ?: throw NullPointerException("image content provider save failed")
                } catch (e: IOException) {
                    // IOExceptions are logged and rethrown wrapped in RuntimeException, which
                    // reaches doOnError.
                    if (Logger.main.isEnabled) {
                        Log.w(Logger.tag, "image save failed", e)
                    }
                    throw RuntimeException(e)
                } finally {
                    // Runs on success and failure alike, and swallows close errors so they cannot
                    // replace the original exception.
                    try {
                        responseBody.close()
                    } catch (e: Exception) {
                        if (Logger.main.isEnabled) {
                            Log.w(Logger.tag, "couldn't close response body", e)
                        }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Uses the fixed notification id 5 and the "general_flipboard" channel.
                ImageSaveNotification(5, it).show(act, "general_flipboard")
            }
            .doOnNext {
                // The toast is shown even when the activity is not resumed and the dialog is left
                // alone.
                if (act.isResumed) {
                    (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.dismiss()
                }
                AppLogger.showToast(act, R.string.save_image_success)
            }
            .doOnError {
                // When the activity is not resumed, the failure shows nothing to the user.
                if (act.isResumed) {
                    (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.dismiss()

                    AlertDialogFragment().apply {
                        setTitle(R.string.save_image_failed)
                        setAllowCancel(false)
                        setPositiveButton(R.string.retry_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(object  : DialogCallback() {
                            override fun onPositive(dialog: DialogFragment) {
                                // Retry re-enters saveImage directly, with no new permission
                                // request, and logs another usage event and shows a new progress
                                // dialog.
                                saveImage(act, feedItem, section)
                            }
                        })
                    }.show(act.supportFragmentManager, "save_failed")
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    /**
     * Builds a notification that opens the saved image on tap and offers a share action.
     */
    class ImageSaveNotification(notificationId: Int, private val imageUri: Uri): BaseNotification(notificationId) {

        override fun build(context: Context, channelId: String): Observable<Notification> {
            // The read grant lets the viewing app open the content URI.
            val pendingIntent = Intent().run {
                action = Intent.ACTION_VIEW
                setDataAndType(imageUri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                PendingIntent.getActivity(context, 0, this, PendingIntentFlags.applyMutability(0, false))
            }

            // Both PendingIntents use request code 0 but differ by action. Extras are not compared
            // when matching, so FLAG_UPDATE_CURRENT makes a reused share intent carry the newest
            // EXTRA_STREAM.
            val sharePendingIntent = Intent().run {
                action = Intent.ACTION_SEND
                type = "image/*"
                putExtra(android.content.Intent.EXTRA_STREAM, imageUri)
                PendingIntent.getActivity(context, 0, this, PendingIntentFlags.applyMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
            }

            // Decodes the full image synchronously on the calling thread, which is the main thread
            // here, through the application context's resolver.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(FlipboardManager.instance.context.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(FlipboardManager.instance.context.contentResolver, imageUri)
            }

            // The expanded style shows the full bitmap, with the center-cropped square as its
            // large icon.
            val notification =
                    NotificationCompat.Builder(context, "general_flipboard")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.save_image_success))
                        .addAction(
                                R.drawable.material_share_white_24dp,
                                context.getString(R.string.share_button),
                                sharePendingIntent
                        )
                        .setSmallIcon(R.drawable.flipboard_status_bar)
                        .setColor(context.getColorCompat(R.color.brand_red))
                        .setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigLargeIcon(cropToSquare(bitmap))
                                .bigPicture(bitmap)
                        )
                        .build()

            // The notification is already built, so the Observable just emits that single value.
            return Observable.just(notification)
        }
    }
}
