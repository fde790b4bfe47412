/*
 * Sends caught throwables to Firebase Crashlytics as non-fatal reports; report and
 * reportNonFatalWithData just call reportNonFatal.
 */
package ads

import app.util2.ActivityTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun reportNonFatal(throwable: Throwable, extraInfo: String? = null) {
        // Custom keys are set before recordException so this report carries them; a null extraInfo
        // sets nothing, leaving any earlier extraInfo value in place.
        FirebaseCrashlytics.getInstance().apply {
            extraInfo?.let { setCustomKey("extraInfo", it) }
            setCustomKey("is_in_foreground", ActivityTracker.isActive)
            recordException(throwable)
        }
    }

    @JvmStatic
    fun report(throwable: Throwable, extraInfo: String?) = reportNonFatal(throwable, extraInfo)

    @JvmStatic
    fun reportNonFatalWithData(throwable: Throwable, data: String?) = reportNonFatal(throwable, data)
}
