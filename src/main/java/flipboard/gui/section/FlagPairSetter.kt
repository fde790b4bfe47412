/*
 * Two-flag callback that copies its arguments into the hidden-board and hidden-source refs it was
 * built with, so the caller can read both flags after it runs.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

class FlagPairSetter(
    private val hiddenBoard: Ref.BooleanRef,
    private val hiddenSource: Ref.BooleanRef,
) : (Boolean, Boolean) -> Unit {

    override fun invoke(isHiddenBoard: Boolean, isHiddenSource: Boolean) {
        setFlagPair(isHiddenBoard, isHiddenSource)
    }

    private fun setFlagPair(isHiddenBoard: Boolean, isHiddenSource: Boolean) {
        hiddenBoard.element = isHiddenBoard
        hiddenSource.element = isHiddenSource
    }
}
