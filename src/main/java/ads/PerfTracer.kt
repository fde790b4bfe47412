package ads

import android.os.SystemClock
import android.util.Log
import app.util2.DisplayUtils
import flipboard.service.FlipboardManager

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

    @JvmStatic
    fun log(name: String) = trace(name)

    /** Clears the content cache: everything in the app's cache directory. */
    @JvmStatic
    fun reset() {
        FlipboardManager.instance.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
