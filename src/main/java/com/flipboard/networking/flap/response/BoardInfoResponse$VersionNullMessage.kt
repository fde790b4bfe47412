/*
 * Lazily supplies the null-version message that buildBoardFeed passes to FeedLogger.logIfNull.
 */
package com.flipboard.networking.flap.response

internal object VersionNullMessage : Function0<String> {
    override fun invoke(): String = "version is null"
}
