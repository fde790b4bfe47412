package com.flipboard.networking.flap

import com.flipboard.util.Log

/** Warnings about feed data from the server that the app cannot use. */
object FeedLogger {
    private val log = Log.getLog("feed")

    fun warn(message: () -> String) {
        log.warning("%s", message())
    }

    /** Returns [value]; when it is null, warns with [message] first. */
    fun <T> logIfNull(value: T?, message: () -> String): T? {
        if (value == null) warn(message)
        return value
    }
}
