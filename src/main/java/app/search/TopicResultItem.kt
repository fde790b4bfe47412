/*
 * Search list entry wrapping a topic result; passes 1 upward.
 */
package app.search

import flipboard.model.SearchResultItem

class TopicResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
