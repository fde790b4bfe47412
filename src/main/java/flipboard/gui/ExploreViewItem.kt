/*
 * One explore page: its title, group id and list items.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(val title: String, val groupId: String, val itemList: List<ContentDrawerListItem>)
