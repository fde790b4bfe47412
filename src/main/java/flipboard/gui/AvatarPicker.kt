/*
 * Lets the user set, replace or clear a profile avatar shown in an ImageView. Clicking the image
 * or the optional subtitle opens a dialog whose rows are drawn by OptionsAdapter. The camera row
 * hands a FileProvider URI to a capture activity and the gallery row asks for image content; both
 * pass the resulting URI to uploadAvatar. uploadAvatar decodes a bitmap, corrects its EXIF
 * rotation, compresses it to JPEG and uploads it, and on success setAvatarUrl stores the returned
 * URL and loads it into the view. avatarUrl is the shared state that decides whether the remove
 * row is offered.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ads.withTitle
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import messages.AppLogger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.rx.LoggingDisposableObserver
import app.util2.DisplayUtils
import app.util2.observeOnComputation
import app.util2.observeOnDefault
import app.util2.subscribeOnIo
import java.io.ByteArrayOutputStream

/**
 * onChooseComplete runs after a successful upload, after the remove option, and whenever the
 * picker dialog is dismissed.
 */
class AvatarPicker(
        private val flipboardActivity: FlipboardActivity,
        private val imageView: ImageView,
        private val subtitle: TextView? = null,
        private val onChooseComplete: () -> Unit = {}
) {

    // Last value passed to setAvatarUrl. The remove option sets it to an empty string, which is
    // not null, so the remove row is still offered afterwards.
    var avatarUrl: String? = null
        private set

    init {
        // Seeds the view from the current user's profile image; with no such account the null URL
        // shows the add-photo drawable.
        val user = FlipboardManager.instance.currentUser.getAccount("flipboard")
        setAvatarUrl(user?.profileImageUrl)
        imageView.setOnClickListener { showPickerDialog() }
        subtitle?.setOnClickListener { showPickerDialog() }
    }

    private fun uploadAvatar(imageUri: Uri?) {
        // A missing or blank URI, such as a gallery result with no data, returns before any
        // progress or error UI is shown.
        if (imageUri == null || imageUri.toString().isBlank()) {
            return
        }

        // The bitmap is requested at 256x256 and handled through observeOnDefault, so showing the
        // progress dialog is posted through postFunction rather than done inline.
        ImageManager.createRequestBuilder(flipboardActivity)
                .withUrl(imageUri.toString())
                .getBitmap(256, 256)
                .observeOnDefault()
                .doOnNext { imageBitmap ->

                    var bitmapToSend = imageBitmap
                    FlipboardManager.instance.postFunction {
                        flipboardActivity.createProgressBuilder()
                                .show()
                    }
                    // Rotate the bitmap to match the EXIF orientation of the source image
                    flipboardActivity.contentResolver.openInputStream(imageUri)?.use {
                        val exif = ExifInterface(it)
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                        // Only the three pure rotations are handled; flipped, transposed, normal
                        // and undefined orientations leave the bitmap unrotated.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> bitmapToSend = rotateBitmap(bitmapToSend, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> bitmapToSend = rotateBitmap(bitmapToSend, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> bitmapToSend = rotateBitmap(bitmapToSend, 270f)
                        }
                    }
                    val outputStream = ByteArrayOutputStream()
                    // The bitmap is compressed at quality 85 and the bytes become the request
                    // body, typed image/jpeg.
                    bitmapToSend.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                    val jpegByteArray = outputStream.toByteArray()

                    FlipboardManager.instance.apiClient.flapNetwork
                                .uploadAvatarImage(jpegByteArray.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                            .subscribeOnIo()
                            .observeOnComputation()
                            .doOnNext {
                                // The server's result string becomes the new avatar URL, and
                                // progress is dismissed before onChooseComplete so the caller sees
                                // the finished state.
                                setAvatarUrl(it.result)
                                flipboardActivity.dismissProgressDialog()
                                onChooseComplete.invoke()
                            }
                            .doOnError { flipboardActivity.dismissProgressDialog() }
                            .subscribe(LoggingDisposableObserver())
                }
                .doOnError {
                    FlipboardManager.instance.runOnUiThread {
                        flipboardActivity.dismissProgressDialog()
                        AppLogger.showError(flipboardActivity, R.string.upload_bad_image)
                    }
                }.subscribe(LoggingDisposableObserver())
    }

    // Returns a new bitmap rather than rotating in place; for 90 or 270 degrees the width and
    // height swap, e.g. a 256x192 source becomes 192x256, and filtering smooths the resampling.
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                matrix, true)
    }

    private fun setAvatarUrl(url: String?) {
        this.avatarUrl = url
        // A null or blank URL shows the add-photo drawable directly; otherwise that drawable is
        // the placeholder while the remote image loads.
        if (url == null || url.isBlank()) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
            return
        }

        ImageManager.createRequestBuilder(flipboardActivity).placeholderResource(R.drawable.ic_add_a_photo_circle).withUrl(url).intoImageView(imageView)
    }

    private fun showPickerDialog() {
        val options = ArrayList<MenuOption>()
        options.add(MenuOption(R.string.take_photo, R.drawable.ic_camera_filled) {
            // A millisecond-timestamp name gives each capture its own file under avatar_images; if
            // createFile returns null, the camera row does nothing.
            val imageFilename = System.currentTimeMillis().toString() + ".jpg"
            val avatarImage = DisplayUtils.createFile(flipboardActivity, "avatar_images", imageFilename)
            if (avatarImage != null) {
                val imageFileUri = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.share_file_provider_authorities), avatarImage)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri)

                // Every activity that can handle the capture intent is granted read and write
                // access, because the camera app writes the photo into this FileProvider file.
                val resInfoList = flipboardActivity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList.map { it.activityInfo.packageName }) {
                    flipboardActivity.grantUriPermission(resolveInfo, imageFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // The grant is revoked whatever the result. On RESULT_OK the photo is already in
                // the file, so the file's URI is uploaded, not the returned intent.
                flipboardActivity.startActivityWithCallback(intent, 123) { _, resultCode, _ ->
                    flipboardActivity.revokeUriPermission(imageFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadAvatar(imageFileUri)
                    }
                }
            }

        })

        options.add(MenuOption(R.string.choose_existing_photo, R.drawable.ic_photo_library) {
            val intent = Intent()
            // GET_CONTENT limited to image MIME types; the chosen content URI comes back as the
            // result intent's data.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            flipboardActivity.startActivityWithCallback(intent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(data?.getData())
                }
            }
        })
        // Removal only clears the view and the stored URL locally; no network call is made here.
        if (avatarUrl != null) {
            options.add(MenuOption(R.string.remove_photo, R.drawable.ic_cancel) {
                setAvatarUrl("")
                onChooseComplete.invoke()
            })
        }
        val optionsAdapter = OptionsAdapter(options)
        MaterialAlertDialogBuilder(flipboardActivity)
                .withTitle(R.string.compose_screen_pick_source)
                .setAdapter(optionsAdapter) { dialog, which ->
                    val menuOption = optionsAdapter.getItem(which)
                    menuOption.getAction()()
                }
                .setOnDismissListener { onChooseComplete.invoke() }
                .show()
    }


    // Binds each MenuOption to a row showing its icon and name, rebinding a recycled convertView
    // when one is given; item ids are simply positions.
    class OptionsAdapter(private val options: List<MenuOption>) : BaseAdapter() {
        override fun getCount(): Int = options.size

        override fun getItem(position: Int): MenuOption = options[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val optionView = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)
            val menuOption = options[position]
            optionView.findViewById<ImageView>(R.id.avatar_chooser_option_row_icon)!!.setImageResource(menuOption.getIconResId())
            optionView.findViewById<TextView>(R.id.avatar_chooser_option_row_text)!!.setText(menuOption.getNameResId())
            return optionView
        }
    }
}
