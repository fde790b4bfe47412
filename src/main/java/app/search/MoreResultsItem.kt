/*
 * Search list entry with category, title, moreResult text, social flag and an optional service;
 * passes 3.
 */
package app.search

class MoreResultsItem(val category: String, val title: String, val moreResult: String,
                      val isSocialResult: Boolean, val service: String? = null) : SearchListItem(3)
