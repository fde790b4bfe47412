/*
 * Search list entry wrapping an article result; passes 2 to SearchListItem.
 */
package app.search

import flipboard.model.SearchResultItem

class ArticleResultItem(val searchResultItem: SearchResultItem) : SearchListItem(2)
