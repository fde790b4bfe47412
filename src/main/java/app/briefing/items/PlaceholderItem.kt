package app.briefing.items

/**
 * Placeholder list item.
 */
class PlaceholderItem : ListItem()
