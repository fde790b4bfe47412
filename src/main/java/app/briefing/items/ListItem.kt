/*
 * Sealed base type for list entries such as PlaceholderItem and SingleFeedItem.
 */
package app.briefing.items

sealed class ListItem
