// Stand-in for the ad identity (ATS) SDK's logger (the SDK is not served by any registry): to logcat when the
// placement enables logging, and to a file in the log folder when the app turned file logging on.
package logging

import android.util.Log
import utils.LogConfig
import java.io.File

object Logger {
    fun debug(source: Any, message: String?) = write(Log.DEBUG, source, message)
    fun info(source: Any, message: String?) = write(Log.INFO, source, message)
    fun warning(source: Any, message: String?) = write(Log.WARN, source, message)
    fun warn(source: Any, message: String?) = warning(source, message)
    fun error(source: Any, message: String?) = write(Log.ERROR, source, message)
    fun log(source: Any, message: String?) = debug(source, message)

    private fun write(priority: Int, source: Any, message: String?) {
        val tag = source.javaClass.simpleName.ifEmpty { "ATS" }
        if (LogConfig.loggingEnabled || priority >= Log.WARN) Log.println(priority, tag, message.toString())
        val directory = LogConfig.logDirectory
        if (LogConfig.logToFileEnabled && directory != null) {
            runCatching { directory.mkdirs(); File(directory, "ats.log").appendText("$tag: $message\n") }
        }
    }
}
