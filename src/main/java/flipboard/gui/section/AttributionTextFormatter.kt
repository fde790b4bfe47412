package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Texts that say where an item comes from.
 */
object AttributionTextFormatter {

    /** The publisher's name: the item's author display name, else its source domain; "" with neither. */
    @JvmStatic
    fun format(item: FeedItem): String =
        item.authorDisplayName?.takeIf { it.isNotBlank() } ?: item.sourceDomain?.takeIf { it.isNotBlank() } ?: ""

    /** The item's title without markup, or [fallback] when it has none. */
    @JvmStatic
    fun getTitle(item: FeedItem, fallback: String): String =
        item.strippedTitle?.takeIf { it.isNotBlank() } ?: fallback
}
