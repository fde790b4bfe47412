/*
 * Two-flag callback that writes its first argument into the read ref and its second into the
 * followed-board ref, for the caller to read later.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

class ReadFlagPairSetter(private val read: Ref.BooleanRef, private val followedBoard: Ref.BooleanRef) : (Boolean, Boolean) -> Unit {

    override fun invoke(isRead: Boolean, isFollowedBoard: Boolean) {
        setFlags(isRead, isFollowedBoard)
    }

    private fun setFlags(isRead: Boolean, isFollowedBoard: Boolean) {
        read.element = isRead
        followedBoard.element = isFollowedBoard
    }
}
