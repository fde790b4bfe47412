package flipboard.gui

/**
 * A page of the home screen's bottom navigation ([PageView]) that is told when the user navigates to it (with
 * where from) and asked to remember what was seen: entering the page is the navigation, hiding it marks what
 * was seen.
 */
interface NavigableView : PageView {
    fun onNavigationEvent(navigationInfo: String?, origin: String?)

    fun updateLastSeenTime()

    override fun onEnter(pageId: String?, navFrom: String?) = onNavigationEvent(pageId, navFrom)

    override fun onHidden() = updateLastSeenTime()
}
