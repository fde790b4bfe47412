package paging

/**
 * A view that holds pages of its own and passes the active state on to its current page itself;
 * [flipboard.flip.PageOffsetNotifier] stops its walk at such a view. Returns the state it took.
 */
interface OffsetChangeListener {
    fun onPageOffsetChange(active: Boolean): Boolean
}
