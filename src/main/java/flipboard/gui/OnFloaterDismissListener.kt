package flipboard.gui

/**
 * Told when the floater of the feed item at [feedItemIndex] is dismissed.
 */
interface OnFloaterDismissListener {
    fun dismissFloater(feedItemIndex: Int)
}
