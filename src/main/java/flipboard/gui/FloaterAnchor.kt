package flipboard.gui

/**
 * A list row a floater is pinned to: the index of its feed item.
 */
interface FloaterAnchor {
    fun feedItemIndex(): Int
}
