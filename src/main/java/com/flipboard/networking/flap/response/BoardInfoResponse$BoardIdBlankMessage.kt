/*
 * Lazily supplies the blank-boardId message that buildBoardFeed passes to FeedLogger.logIfNull.
 */
package com.flipboard.networking.flap.response

internal object BoardIdBlankMessage : Function0<String> {
    override fun invoke(): String = "boardId is blank"
}
