/*
 * Provides named loggers that write to logcat under tag, splitting long text into pieces of up to
 * 2048 characters, and whose on/off state persists in logPrefs. init must run first; get then
 * returns one cached Logger per name. The cache is seeded lazily from every key in logPrefs, and
 * each key marks an enabled logger. Loading the companion also installs an uncaught-exception
 * handler that reports the crash before passing it on.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.collection.ArrayMap
import io.reactivex.rxjava3.core.Observable
import ads.CrashReporter
import ads.HappyUserTracker
import prefs.PreferenceUtils
import usage.UsageTracker
import app.util2.StringFormatter
import app.util2.subscribeOnIo
import java.io.IOException
import java.util.Collections

/**
 * General-purpose logging class that can be enabled/disabled per tag.
 */
class Logger(val name: String, isEnabledDefault: Boolean) {

    /**
     * Starts from the constructor argument; afterwards only setEnabled changes it.
     */
    private var enabled: Boolean = false

    val isEnabled: Boolean
        get() = enabled

    init {
        this.enabled = isEnabledDefault
    }

    fun debug(format: String, vararg args: Any) {
        emit(LogLevel.DEBUG, format, *args)
    }

    fun debug(t: Throwable) {
        debug("%-E", t)
    }

    fun error(format: String, vararg args: Any) {
        emit(LogLevel.ERROR, format, *args)
    }

    fun error(t: Throwable) {
        error("%-E", t)
    }

    /**
     * Convenience method for logging important but non-error information.
     */
    fun info(format: String, vararg args: Any) {
        emit(LogLevel.INFO, format, *args)
    }

    /**
     * Only a real change touches storage: enabling stores name=true and disabling removes the key,
     * so the keys written here are those of enabled loggers.
     */
    fun setEnabled(enabled: Boolean) {
        if (this.enabled != enabled) {
            this.enabled = enabled
            val editor = Logger.logPrefs.edit()
            if (enabled) {
                editor.putBoolean(name, true)
            } else {
                editor.remove(name)
            }
            // The confirmation line goes straight to writeLines rather than emit, so it appears
            // even when logging was just switched off.
            editor.apply()

            // always force this message through
            Logger.writeLines(LogLevel.DEBUG, StringFormatter.format("%s: logging %s", name, if (this.enabled) "on" else "off"))
        }
    }

    fun warn(format: String, vararg args: Any) {
        emit(LogLevel.WARN, format, *args)
    }

    fun d(message: String) = debug("%s", message)

    fun w(message: String) = warn("%s", message)

    fun warn(t: Throwable) {
        warn("%-e", t)
    }

    /**
     * Synchronized per instance so concurrent messages from one logger do not interleave; a
     * disabled logger skips formatting entirely.
     */
    @Synchronized
    private fun emit(level: LogLevel, format: String, vararg args: Any) {
        if (enabled) {
            val s = StringFormatter.format(format, *args)
            // Every logger except main prefixes its name; for example, INTERNAL logging "x" writes
            // "internal: x".
            val log = if (name == "main") s else StringFormatter.format("%s: %s", name, s)
            Logger.writeLines(level, log)
        }
    }

    enum class LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    companion object {

        /**
         * Instance for logging top-level application events.
         */
        @JvmField
        val MAIN = Logger("main", isEnabledDefault = true)

        @JvmField
        val main = MAIN

        /**
         * For internal messages; disabled by default.
         */
        val INTERNAL = Logger("internal", isEnabledDefault = false)

        /** The first-launch flow; disabled by default. */
        val FIRST_LAUNCH = Logger("firstlaunch", isEnabledDefault = false)

        val tag: String = "flip"

        /**
         * Must be set by init before get, getLoggerNames or startFlushing; reading it earlier
         * throws.
         */
        lateinit var logPrefs: SharedPreferences

        /**
         * Built on first access, turning each key in logPrefs into an enabled Logger; later
         * entries come only from get.
         */
        private val loggers by lazy {
            val cache = ArrayMap<String, Logger>()
            // Dump all saved logger preferences into the cache
            for (key in logPrefs.all.keys) {
                val logger = Logger(key, true)
                cache.put(logger.name, logger)
            }
            cache
        }

        /**
         * Captured before the handler below replaces it, so crashes still reach the previous
         * handler.
         */
        private val defaultUncaughtHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        /**
         * Each reporting step swallows its own failure, so a broken tracker cannot stop the crash
         * from reaching the previous handler.
         */
        init {
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                // Do what we normally do (mostly crash) but report it first.
                try {
                    UsageTracker.report(thread!!, error!!)
                } catch (ignore: Throwable) {
                }
                try {
                    HappyUserTracker.recordCrash()
                } catch (ignore: Throwable) {
                }
                defaultUncaughtHandler?.uncaughtException(thread, error)
            }
        }

        /**
         * Always writes, ignoring any enabled flag, under the tag flipapi.
         */
        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any) {
            val message = StringFormatter.format(format, *args)
            val length = message.length
            // splitting the message into smaller parts to avoid max message size in log
            var i = 0
            while (i < length) {

                // A 5000-character message goes out as 2048, 2048 and 904 characters; an empty one
                // writes nothing.
                val end = Math.min(length - i, 2 * 1024)
                val current = message.substring(i, i + end)
                when (level) {
                    Logger.LogLevel.DEBUG -> Log.d("flipapi", current)
                    Logger.LogLevel.INFO -> Log.i("flipapi", current)
                    Logger.LogLevel.WARN -> Log.w("flipapi", current)
                    Logger.LogLevel.ERROR -> Log.e("flipapi", current)
                }
                i += end
            }
        }

        /**
         * Each read subscribes again, forcing the lazy cache to load from logPrefs on an IO thread
         * without blocking the caller.
         */
        val startFlushing
            get() = Observable.empty<Any>()
                    .subscribeOnIo()
                    .doOnComplete({ touchCache() })
                    .subscribe()


        @Synchronized
        fun getLoggerNames(): Collection<String> {
            val names = ArrayList(Logger.loggers.keys)
            Collections.sort(names)
            return names
        }

        private fun touchCache() {
            loggers.size
        }

        /**
         * For an already cached name the enabled argument is ignored.
         */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        operator fun get(name: String, enabled: Boolean = false): Logger {
            return if (::logPrefs.isInitialized) {
                var l: Logger? = loggers.get(name)
                if (l == null) {
                    l = Logger(name, enabled)
                    loggers.put(name, l)
                }
                l
            } else {
                // Before init nothing is cached, so each call returns a fresh logger whose state
                // is not remembered.
                CrashReporter.reportNonFatal(IllegalStateException("getLog called before the logPrefs has been initialized when attempting to log for " + name))
                Logger(name, enabled)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun get2(name: String, enabled: Boolean = false): Logger = get(name, enabled)

        @JvmStatic
        @JvmOverloads
        fun create(name: String, enabled: Boolean = false): Logger = get(name, enabled)

        /**
         * Initialize the logging framework with the SharedPreferences object used for persisting per-logger enabled states.
         */
        @Synchronized
        fun init(context: Context) {
            logPrefs = PreferenceUtils.getPreferences(context, PreferenceUtils.PreferenceFile.logs)
        }

        /**
         * Keeps the last i characters behind "****" when some were hidden, "*" otherwise, and
         * gives "n/a" for null; mask(4, "abcdefgh") is "****efgh" and mask(4, "abc") is "*abc".
         */
        @JvmStatic
        fun mask(i: Int, s: String?): String {
            return if (s == null) "n/a" else {
                var s1: String = s
                if (s.length > i)
                    s1 = s.substring(s.length - i, s.length)
                "" + (if (s.length <= i) "*" else "****") + s1
            }
        }

        /**
         * Returns up to the last 500 logcat lines of this process, or null if the command cannot
         * run or be read.
         */
        fun readLogcat(): String? {
            try {
                val process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=" + android.os.Process.myPid())
                try {
                    return process.inputStream.reader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    process.destroy()
                }
            } catch (e: IOException) {
                return null
            }

        }

        /**
         * Uses the same 2048-character split as log and checks no enabled flag.
         */
        fun writeLines(level: LogLevel, message: String) {
            val length = message.length
            var i = 0
            while (i < length) {

                val end = Math.min(length - i, 2 * 1024)
                val current = message.substring(i, i + end)
                when (level) {
                    Logger.LogLevel.DEBUG -> Log.d(tag, current)
                    Logger.LogLevel.INFO -> Log.i(tag, current)
                    Logger.LogLevel.WARN -> Log.w(tag, current)
                    Logger.LogLevel.ERROR -> Log.e(tag, current)
                }
                i += end
            }
        }
    }
}
