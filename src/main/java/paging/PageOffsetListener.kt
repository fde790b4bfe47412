package paging

/**
 * A view on a flip page that is told when its page becomes the active one or stops being it.
 * Returns whether it acted on the change.
 */
interface PageOffsetListener {
    fun onPageOffsetChange(active: Boolean): Boolean
}
