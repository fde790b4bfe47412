/*
 * Search list entry wrapping a profile result; passes 0 to SearchListItem.
 */
package app.search

import flipboard.model.SearchResultItem

class ProfileResultItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
