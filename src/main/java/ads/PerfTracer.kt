package ads

import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import app.util2.DisplayUtils
import flipboard.service.FlipboardManager
import java.io.File
import java.util.Locale

object PerfTracer {
    private const val TAG = "PerfTracer"

    /** Marks that the named point was reached, with the time since boot, in debug mode. */
    @JvmStatic
    fun trace(name: String) {
        if (DisplayUtils.debug) {
            Log.d(TAG, "$name at ${SystemClock.elapsedRealtime()} ms")
        }
    }

    @JvmStatic
    fun beginSection(name: String) = trace(name)

    /** Opens the performance tracing page at [url] (the about screen's hidden gesture). */
    @JvmStatic
    fun openPerfTracer(context: android.content.Context, url: String, navFrom: String?) = IntentFactory.openUrl(context, null, url, navFrom)

    /** Shows [message] at the bottom of [view]'s screen for [durationMs] milliseconds. */
    @JvmStatic
    fun showMessage(view: android.view.View?, message: String, durationMs: Int) {
        view?.let { com.google.android.material.snackbar.Snackbar.make(it, message, durationMs).show() }
    }

    @JvmStatic
    fun log(name: String) = trace(name)

    /** Clears the content cache: everything in the app's cache directory. */
    @JvmStatic
    fun reset() {
        FlipboardManager.instance.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Writes [bitmap] to [file] as a JPEG. */
    @JvmStatic
    fun copyToFile(bitmap: Bitmap, file: File) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /** The layout direction (View.LAYOUT_DIRECTION_LTR or _RTL) of text in [language]. */
    @JvmStatic
    fun layoutDirectionFor(language: String?): Int =
        TextUtils.getLayoutDirectionFromLocale(if (language.isNullOrEmpty()) Locale.getDefault() else Locale(language))

    /**
     * A value made fit for a usage event field: control characters and surrounding blanks
     * dropped.
     */
    @JvmStatic
    fun sanitize(value: String?): String? = value?.filterNot { it.isISOControl() }?.trim()
}
