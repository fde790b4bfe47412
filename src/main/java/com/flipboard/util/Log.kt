package com.flipboard.util

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * A named logger over android.util.Log. Messages are patterns for [Format] ("%s", "%d", ...).
 * debug and verbose lines are written only while [enabled]; info, warning and error always.
 * Tags are "flipboard" for [main] and "flipboard: name" for the others.
 */
class Log private constructor(val name: String) {
    @JvmField
    var enabled: Boolean = defaultEnabled

    private val tag: String get() = if (this === main) baseTag() else baseTag() + ": " + name

    fun verbose(pattern: String, vararg args: Any?) {
        if (enabled) android.util.Log.v(tag, Format.format(pattern, *args))
    }

    fun debug(pattern: String, vararg args: Any?) {
        if (enabled) android.util.Log.d(tag, Format.format(pattern, *args))
    }

    fun info(pattern: String, vararg args: Any?) {
        android.util.Log.i(tag, Format.format(pattern, *args))
    }

    /** Same level as [info]. */
    fun log(pattern: String, vararg args: Any?) = info(pattern, *args)

    fun warning(pattern: String, vararg args: Any?) {
        android.util.Log.w(tag, Format.format(pattern, *args))
    }

    fun error(pattern: String, vararg args: Any?) {
        android.util.Log.e(tag, Format.format(pattern, *args))
    }

    fun error(t: Throwable) {
        android.util.Log.e(tag, t.toString(), t)
    }

    fun infoException(t: Throwable) {
        android.util.Log.i(tag, t.toString(), t)
    }

    /** Same level as [infoException]. */
    fun logException(t: Throwable) = infoException(t)

    fun warningException(t: Throwable) {
        android.util.Log.w(tag, t.toString(), t)
    }

    fun printStackTrace(t: Throwable) = error(t)

    companion object {
        private const val BASE_TAG = "flipboard"
        private val logs = ConcurrentHashMap<String, Log>()

        @Volatile
        private var defaultEnabled = false

        @JvmField
        val main: Log = Log("main")

        /** The one logger of each name. */
        @JvmStatic
        fun getLog(name: String): Log = logs.getOrPut(name) { Log(name) }

        @JvmStatic
        fun baseTag(): String = BASE_TAG

        /** Debug and verbose lines are on in a debuggable build, for every logger. */
        @JvmStatic
        fun init(context: Context) {
            val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            defaultEnabled = debuggable
            main.enabled = debuggable
            logs.values.forEach { it.enabled = debuggable }
        }

        /** Keeps the first [visible] characters and stars the rest, for tokens in log lines. */
        @JvmStatic
        fun mask(visible: Int, value: String?): String? {
            if (value == null || value.length <= visible) return value
            return value.substring(0, visible) + "*".repeat(value.length - visible)
        }
    }
}
