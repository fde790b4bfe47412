package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * What a route opens from a section: an [Item], with or without its comments.
 */
sealed class SectionItemArgs {
    class Item(val item: FeedItem, val openComments: Boolean = false) : SectionItemArgs()
}
