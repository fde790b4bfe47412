package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * One page of a section's flip view: the items laid out together on it. [key] names the page by
 * its items, so the same items give the same key however often the pages are laid out.
 */
class Group(val items: List<FeedItem>, val pageType: PageType = PageType.REGULAR) {
    enum class PageType { REGULAR, AD }

    val key: String
        get() = items.joinToString(",") { it.id ?: "" }
}
